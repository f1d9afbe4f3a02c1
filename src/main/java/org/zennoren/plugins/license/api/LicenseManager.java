package org.zennoren.plugins.license.api;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.graylog2.rest.models.tools.responses.PageListResponse;

/**
 * The licenses with their states, and the checks that other plugins ask.
 */
public interface LicenseManager {
    Optional<License> getLicense(String licenseId);

    Collection<License> getLicenses();

    Collection<LicenseStatus> getLicenseStatuses();

    PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String query, List<String> filters, int page,
                                                                  int perPage, String sort, String order);

    Optional<LicenseListEntity> getActiveLicenseEntity();

    Optional<LicenseStatus> getLicenseStatus(URI subject);

    Optional<LicenseStatus> getLicenseStatus(URI subject, boolean bypassCache);

    boolean hasValidLicense(URI subject);

    /** The stored token of the subject's active license; its validity is not checked. */
    Optional<String> getToken(URI subject);

    License saveLicense(String token);

    License parseLicense(String token);

    void removeLicense(String licenseId);

    void removeContract(String contractId);

    void checkStatus();
}
