package org.zennoren.plugins.license.api;

import org.joda.time.DateTime;

/**
 * A license that allows a daily traffic limit. A trafficLimit of 0 means no limit.
 */
public record LicenseDailyUsage(String id, String issuer, String subject, String audience, DateTime issueDate,
                                DateTime expirationDate, DateTime notBeforeDate, int version, long trafficLimit,
                                long trafficProvisioned, int allowedTrafficViolations) implements License {
    @Override
    public boolean isDailyLicense() {
        return true;
    }
}
