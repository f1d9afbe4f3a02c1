/*
 * Rejects search queries that contain Data Lake search elements when the enterprise license check
 * is not valid, returning one query error naming the missing license; every other query yields an
 * empty error set.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.engine.validation.DataLakeSearchValidator;
import org.zennoren.plugins.views.search.errors.QueryError;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class DataLakeLicenseCheckValidator extends DataLakeSearchValidator {
    private final LicenseCheck licenseCheck;

    @Inject
    public DataLakeLicenseCheckValidator(final EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public Set<SearchError> validate(Query query, SearchUser searchUser) {
        // Both conditions must hold: queries without Data Lake elements pass regardless of
        // license.
        if (containsDataLakeSearchElements(query) && !licenseCheck.isValid()) {
            return Set.of(new QueryError(query, "Data Lake query not possible, missing Enterprise license."));
        }
        return Set.of();
    }
}
