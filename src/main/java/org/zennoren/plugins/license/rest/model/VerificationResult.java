package org.zennoren.plugins.license.rest.model;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.plugins.license.token.LicenseToken;

/**
 * The outcome of verifying a token without saving it: the token's fields where it parsed, and the
 * reason it can't be used, if any.
 */
public record VerificationResult(@Nullable LicenseToken license, @Nullable String errorMessage) {
    public static VerificationResult create(@Nullable LicenseToken license, @Nullable String errorMessage) {
        return new VerificationResult(license, errorMessage);
    }

    public static VerificationResult createExpirationResult(DateTime expirationDate, LicenseToken license) {
        return create(license, "License expired on " + expirationDate);
    }
}
