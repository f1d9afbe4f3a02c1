/*
 * Computes license states on demand from two stores: the licenses kept by the license service and
 * the traffic limit violations recorded so far. Nothing is cached, so every status query reads
 * both again. Most methods pass straight through to the license service, while status() derives
 * the valid, expired and violated flags for one license. checkStatus, called by the periodical,
 * picks the active license, saves the days whose cluster traffic went over its daily limit, and
 * turns the last remaining-traffic figure into a percentage for the threshold service.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDto;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;

/**
 * Computes license states from the stored licenses and the recorded traffic limit violations,
 * which count against licenses with a traffic limit.
 * checkStatus records the days whose traffic went over the active license's limit and the
 * warning for remaining contract traffic.
 */
@Singleton
public class DefaultLicenseManager implements LicenseManager {
    private final LicenseService licenseService;
    private final TrafficCounterService trafficCounterService;
    private final TrafficLimitViolationService trafficLimitViolationService;
    private final TrafficThresholdService trafficThresholdService;
    private final RemainingTrafficDbService remainingTrafficDbService;

    @Inject
    public DefaultLicenseManager(LicenseService licenseService, TrafficCounterService trafficCounterService,
                                 TrafficLimitViolationService trafficLimitViolationService,
                                 TrafficThresholdService trafficThresholdService,
                                 RemainingTrafficDbService remainingTrafficDbService) {
        this.licenseService = licenseService;
        this.trafficCounterService = trafficCounterService;
        this.trafficLimitViolationService = trafficLimitViolationService;
        this.trafficThresholdService = trafficThresholdService;
        this.remainingTrafficDbService = remainingTrafficDbService;
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        return licenseService.getLicense(licenseId);
    }

    @Override
    public Collection<License> getLicenses() {
        return licenseService.getLicenses();
    }

    @Override
    public Collection<LicenseStatus> getLicenseStatuses() {
        // One status per stored license, whatever its subject, each computed afresh by status().
        return getLicenses().stream().map(this::status).toList();
    }

    @Override
    public PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String query, List<String> filters, int page,
                                                                         int perPage, String sort, String order) {
        final PaginatedList<License> licenses = licenseService.getPaginatedLicenses(query, filters, page, perPage, sort, order);
        // Only the licenses of the requested page are turned into statuses, while the total comes
        // from the paginated list's own count.
        final List<LicenseListEntity> entities = licenses.stream().map(this::status).map(LicenseListEntity::of).toList();
        return PageListResponse.create(query, licenses.pagination(), licenses.pagination().total(), sort, order,
                entities, LicenseListEntity.ATTRIBUTES);
    }

    /** The valid license issued last. */
    @Override
    public Optional<LicenseListEntity> getActiveLicenseEntity() {
        // Draws from every stored license across all subjects. The result is empty when no license
        // is currently valid.
        return getLicenseStatuses().stream()
                .filter(LicenseStatus::valid)
                .max(Comparator.comparing(status -> status.license().issueDate()))
                .map(LicenseListEntity::of);
    }

    @Override
    public Optional<LicenseStatus> getLicenseStatus(URI subject) {
        return getLicenseStatus(subject, false);
    }

    /** States are computed on every call, so there is no cache to bypass. */
    @Override
    public Optional<LicenseStatus> getLicenseStatus(URI subject, boolean bypassCache) {
        // Only the license the service reports as active for the subject is judged. No active
        // license means an empty result, which hasValidLicense turns into false.
        return licenseService.getActiveLicense(subject).map(this::status);
    }

    @Override
    public boolean hasValidLicense(URI subject) {
        return getLicenseStatus(subject).map(LicenseStatus::valid).orElse(false);
    }

    @Override
    public Optional<String> getToken(URI subject) {
        // Looks the token up by the active license's id, so the result is empty when there is no
        // active license or no token is stored for it.
        return licenseService.getActiveLicense(subject).flatMap(license -> licenseService.getToken(license.id()));
    }

    @Override
    public License saveLicense(String token) {
        return licenseService.saveLicense(token);
    }

    @Override
    public License parseLicense(String token) {
        return licenseService.parseLicense(token);
    }

    @Override
    public void removeLicense(String licenseId) {
        licenseService.removeLicense(licenseId);
    }

    @Override
    public void removeContract(String contractId) {
        licenseService.removeContract(contractId);
    }

    @Override
    public void checkStatus() {
        final Optional<LicenseListEntity> active = getActiveLicenseEntity();
        // With no active license, or a drawdown license whose entity details are all zero, the
        // limit is 0 and the violation scan is skipped.
        final long trafficLimit = active.map(entity -> entity.details().trafficLimit()).orElse(0L);
        if (trafficLimit > 0) {
            // The lookback setting sizes the traffic query. With 30 days, each of the last 30
            // daily totals is compared against the limit.
            final int lookbackDays = trafficLimitViolationService.getSettings().lookbackDays();
            final Map<DateTime, Long> dailyTraffic = trafficCounterService.clusterTrafficOfLastDays(
                    Duration.standardDays(lookbackDays), TrafficCounterService.Interval.DAILY, false).output();
            // The comparison is strict: a day at exactly the limit is not a violation, one byte
            // over is. The offending days in the window are passed oldest first, and the same day
            // is passed again on every run while it stays in the window.
            trafficLimitViolationService.saveViolations(dailyTraffic.entrySet().stream()
                    .filter(day -> day.getValue() > trafficLimit)
                    .map(Map.Entry::getKey)
                    .sorted()
                    .toList());
        }
        // Provisioned traffic is also 0 for drawdown licenses, so only daily-usage licenses with
        // provisioned traffic reach the threshold check.
        final long provisioned = active.map(entity -> entity.details().trafficProvisioned()).orElse(0L);
        final RemainingTrafficDto remaining = remainingTrafficDbService.findLast();
        if (provisioned > 0 && remaining != null) {
            // Gives the remaining traffic as a whole percentage of provisioned, rounded half up:
            // 125 remaining of 1000 gives 12.5, which rounds to 13. toIntExact throws
            // ArithmeticException if the percentage leaves the int range.
            trafficThresholdService.check(Math.toIntExact(Math.round(remaining.remainingTraffic() * 100.0 / provisioned)));
        }
    }

    private LicenseStatus status(License license) {
        // Only daily-usage licenses with a positive limit can be violated. For all others the
        // violation list stays empty and violated is false.
        final boolean limited = license instanceof LicenseDailyUsage daily && daily.trafficLimit() > 0;
        // The violations are fetched without any license argument, so every limited license is
        // judged against the same recorded list.
        final List<DateTime> violations = limited ? trafficLimitViolationService.getViolations() : List.of();
        final boolean expired = license.isExpired();
        // The count must exceed the allowance: with 3 allowed, three recorded days still pass and
        // the fourth makes the license violated and therefore invalid.
        final boolean violated = limited && violations.size() > ((LicenseDailyUsage) license).allowedTrafficViolations();
        // A missing not-before date counts as started. A not-before exactly at the current instant
        // also counts, since only a later date blocks.
        final boolean started = license.notBeforeDate() == null || !license.notBeforeDate().isAfterNow();
        return new LicenseStatus(license, started && !expired && !violated, expired, violated, violations);
    }
}
