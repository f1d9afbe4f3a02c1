/*
 * Declares the store behind the license manager. It offers lookups by license id or by stored
 * object id, the raw token for either, and removal by license id or by contract id. It can parse a
 * token alone or parse and save it, optionally tied to a contract id, and can list licenses
 * grouped by subject.
 */
package org.zennoren.plugins.license.api;

import com.google.common.collect.ImmutableMultimap;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.graylog2.database.PaginatedList;

/**
 * Stores license tokens and reads them back as parsed licenses.
 */
public interface LicenseService {
    Collection<License> getLicenses();

    PaginatedList<License> getPaginatedLicenses(String query, List<String> filters, int page, int perPage, String sort, String order);

    Optional<License> getLicense(String licenseId);

    Optional<License> getLicenseByObjectId(String id);

    Optional<String> getToken(String licenseId);

    Optional<String> getTokenByObjectId(String id);

    void removeLicense(String licenseId);

    void removeContract(String contractId);

    License parseLicense(String in);

    License saveLicense(String in);

    License saveLicense(String in, String contractId);

    List<String> validSubjects(URI subject);

    @Deprecated
    Optional<License> getActiveLicense(URI subject);

    ImmutableMultimap<String, License> getLicensesBySubject();
}
