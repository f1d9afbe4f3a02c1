package org.zennoren.plugins.license.rest.model;

public record LicenseValidityResponse(boolean valid, boolean expired, boolean violated) {
    /** The answer for a subject that has no license at all. */
    public static final LicenseValidityResponse NO_LICENSE = create(false, false, false);

    public static LicenseValidityResponse create(boolean valid, boolean expired, boolean violated) {
        return new LicenseValidityResponse(valid, expired, violated);
    }
}
