package org.zennoren.plugins.license.rest.model;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

/**
 * Consumed traffic over the last 1, 7, 30 and 365 days; with a contract also what remains of it and
 * when it runs out, else the traffic limit violations of the last 30 days.
 */
public record LicenseMetricsResponse(long consumed1Day, long consumed7Days, long consumed30Days, long consumed365Days,
                                     @Nullable Long totalProvisioned, @Nullable Integer percentRemaining,
                                     @Nullable Integer percentUsage, @Nullable Integer daysRemaining,
                                     @Nullable ZonedDateTime runOutDate, @Nullable Long violations30Days) {
}
