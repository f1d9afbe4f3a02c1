/*
 * Asks the license manager whether a valid license exists for the fixed subject
 * "/license/security"; it keeps no state of its own.
 */
package org.zennoren.plugins.securityapp;

import jakarta.inject.Inject;

import java.net.URI;

import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Tells whether a valid Security license exists.
 */
public class SecurityLicenseChecker {
    private static final URI SUBJECT = URI.create("/license/security");

    private final LicenseManager licenseManager;

    @Inject
    public SecurityLicenseChecker(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean hasValidLicense() {
        return licenseManager.hasValidLicense(SUBJECT);
    }
}
