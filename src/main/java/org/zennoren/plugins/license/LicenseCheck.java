package org.zennoren.plugins.license;

import java.net.URI;

import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Asks the license manager whether a valid license for one subject exists.
 */
public abstract class LicenseCheck {
    private final LicenseManager licenseManager;
    private final URI subject;

    protected LicenseCheck(LicenseManager licenseManager, String subject) {
        this.licenseManager = licenseManager;
        this.subject = URI.create(subject);
    }

    public boolean isValid() {
        return licenseManager.hasValidLicense(subject);
    }
}
