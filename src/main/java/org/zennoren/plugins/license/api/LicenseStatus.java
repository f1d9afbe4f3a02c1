package org.zennoren.plugins.license.api;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A license with its state now: expired, violated (more traffic limit violations than it allows)
 * and valid (neither, and past its not-before date).
 */
public record LicenseStatus(License license, boolean valid, boolean expired, boolean violated,
                            List<DateTime> trafficLimitViolations) {
    /** The license's daily traffic limit; 0 (no limit stated) for a drawdown license. */
    public long trafficLimit() {
        return license instanceof LicenseDailyUsage daily ? daily.trafficLimit() : 0;
    }
}
