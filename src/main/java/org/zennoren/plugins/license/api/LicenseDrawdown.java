package org.zennoren.plugins.license.api;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A license drawn down from a contract; it grants the features it names.
 */
public record LicenseDrawdown(String id, String issuer, String subject, String audience, DateTime issueDate,
                              DateTime expirationDate, DateTime notBeforeDate,
                              List<FeatureEntitlement> featureEntitlements) implements License {
    @Override
    public boolean isDailyLicense() {
        return false;
    }

    public record FeatureEntitlement(String name) {
    }
}
