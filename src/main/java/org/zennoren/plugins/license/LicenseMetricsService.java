/*
 * Builds the license metrics report: getMetrics sums daily cluster traffic histograms into four
 * consumption totals and hands them, with the latest remaining-traffic record and the active
 * license, to computeMetrics. computeMetrics projects how long the provisioned traffic will last
 * when the license is version 3 or later and its limit, provisioned traffic and remaining traffic
 * are all positive. Otherwise it reports only consumption plus the count of traffic limit
 * violations in the last 30 days, which are read from every license status through the license
 * manager.
 */
package org.zennoren.plugins.license;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDto;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class LicenseMetricsService {
    private final TrafficCounterService trafficCounterService;
    private final RemainingTrafficDbService remainingTrafficDbService;
    private final LicenseManager licenseManager;

    @Inject
    public LicenseMetricsService(final TrafficCounterService trafficCounterService, final RemainingTrafficDbService remainingTrafficDbService, final LicenseManager licenseManager) {
        this.trafficCounterService = trafficCounterService;
        this.remainingTrafficDbService = remainingTrafficDbService;
        this.licenseManager = licenseManager;
    }

    @NotNull
    public LicenseMetricsResponse getMetrics() {

        // The lookbacks passed are one second and 6, 29 and 364 days for the 1, 7, 30 and 365 day
        // figures, all bucketed daily.
        final var histogram1Day = trafficCounterService.clusterTrafficOfLastDays(Duration.standardSeconds(1), TrafficCounterService.Interval.DAILY, true);
        final var histogram7Day = trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(6), TrafficCounterService.Interval.DAILY, true);
        final var histogram30Day = trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(29), TrafficCounterService.Interval.DAILY, true);
        final var histogram365Day = trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(364), TrafficCounterService.Interval.DAILY, true);

        // Each total is the sum of the histogram's output values; an empty histogram gives 0.
        final var consumed1Day = histogram1Day.output().values().stream().mapToLong(v -> v).sum();
        final var consumed7Day = histogram7Day.output().values().stream().mapToLong(v -> v).sum();
        final var consumed30Day = histogram30Day.output().values().stream().mapToLong(v -> v).sum();
        final var consumed365Day = histogram365Day.output().values().stream().mapToLong(v -> v).sum();

        return computeMetrics(consumed1Day, consumed7Day, consumed30Day, consumed365Day,
                remainingTrafficDbService.findLast(), licenseManager.getActiveLicenseEntity().orElse(null));
    }

    @VisibleForTesting
    public LicenseMetricsResponse computeMetrics(final long consumed1Day, final long consumed7Day,
            final long consumed30Day, final long consumed365Day, final RemainingTrafficDto remainingTrafficDto,
            final LicenseListEntity activeLicense) {

        final var nowZDT = ZonedDateTime.now(ZoneOffset.UTC);
        final var nowMinus30 = nowZDT.minusDays(30);

        // Violations are counted only when the license allows violations; with no active license
        // the count stays 0.
        Long violations30Days = 0L;
        if (activeLicense != null && activeLicense.details().allowedTrafficViolations() > 0) {
            violations30Days = computeViolations(nowMinus30);
        }

        // All these conditions must hold for the projection branch; a missing remaining-traffic
        // record or active license falls through to the consumption-only response.
        if (remainingTrafficDto != null && remainingTrafficDto.remainingTraffic() > 0L && activeLicense != null
                && activeLicense.details().version() >= 3
                && activeLicense.details().trafficLimit() > 0L
                && activeLicense.details().trafficProvisioned() > 0L) {
            // contract license
            final var totalProvisioned = activeLicense.details().trafficProvisioned();
            // Percentages are rounded to whole numbers, e.g. 250 remaining of 1000 provisioned
            // gives 25, and 300 consumed in 30 days gives 30.
            final var percentRemaining = Math.toIntExact(Math.round(((double) remainingTrafficDto.remainingTraffic()) / totalProvisioned * 100));
            final var percentUsage30Days = Math.toIntExact(Math.round(((double) consumed30Day) / totalProvisioned * 100));
            final var startDate = activeLicense.getStartDate();
            // Whole days until the license end date, plus one so the current day counts; this caps
            // every projection below.
            final var maxDaysRemaining = Math.toIntExact(ChronoUnit.DAYS.between(nowZDT, activeLicense.getEndDate())) + 1;
            // Days left at the 30-day average rate: with 25 percent remaining and 30 percent used
            // per 30 days, round(25 / 1.0) = 25 days, unless the end date comes sooner; zero usage
            // means the full remaining term.
            int daysRemaining = percentUsage30Days == 0 ? maxDaysRemaining : Math.min(Math.round(percentRemaining / (percentUsage30Days / 30f)), maxDaysRemaining);
            if (startDate.isAfter(nowMinus30)) {
                // activated <= 30 days ago, compute based on activation start date and current traffic
                final var daysActive = ChronoUnit.DAYS.between(startDate, nowZDT) + 1;
                // For a recent start, usage is everything consumed since activation: 78 percent
                // remaining means 22 used; a start 10 days ago gives 11 active days because days
                // between truncates and one is added, so 2 percent per day and round(78 / 2) = 39
                // days, capped as before.
                final var percentUsageActive = 100 - percentRemaining;
                daysRemaining = percentUsageActive == 0 ? maxDaysRemaining : Math.min(Math.round(percentRemaining / (percentUsageActive / (float) daysActive)), maxDaysRemaining);
                // When daysActive is 1 or less, days remaining and the projected date are returned
                // as null; the violation field is null throughout this branch.
                return new LicenseMetricsResponse(consumed1Day, consumed7Day, consumed30Day, consumed365Day,
                        totalProvisioned, percentRemaining, percentUsageActive, daysActive <= 1 ? null : daysRemaining,
                        daysActive <= 1 ? null : ZonedDateTime.now(ZoneOffset.UTC).plusDays(daysRemaining),
                        null);
            } else {
                // activated > 30 days ago, compute based on the last 30 days of traffic
                return new LicenseMetricsResponse(consumed1Day, consumed7Day, consumed30Day, consumed365Day,
                        totalProvisioned, percentRemaining, percentUsage30Days, daysRemaining, ZonedDateTime.now(ZoneOffset.UTC).plusDays(daysRemaining), null);
            }

        } else {
            // no contract data available, only report consumed traffic and violations of the last 30 days
            return new LicenseMetricsResponse(consumed1Day, consumed7Day, consumed30Day, consumed365Day,
                    null, null, null, null, null,
                    violations30Days);

        }
    }

    /**
     * Compute total count of traffic limit violations after the given date
     */
    private Long computeViolations(final ZonedDateTime startTimeZDT) {
        // Converts the java.time start into a Joda DateTime with the same instant and zone, since
        // the violation timestamps are compared with Joda isAfter.
        final var startTime = new DateTime(startTimeZDT.toInstant().toEpochMilli(), DateTimeZone.forTimeZone(TimeZone.getTimeZone(startTimeZDT.getZone())));
        // Each status contributes the number of its violation timestamps strictly after the start;
        // the per-status counts are summed from 0, so no statuses yields 0.
        final var count = licenseManager.getLicenseStatuses()
                .stream()
                .map(licenseStatus -> licenseStatus.trafficLimitViolations().stream().filter(dateTime -> dateTime.isAfter(startTime)).count())
                .reduce(0L, Long::sum);
        return count;
    }
}
