package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Valid while an Enterprise license is valid.
 */
public class EnterpriseLicenseCheck extends LicenseCheck {
    public static final String SUBJECT = "/license/enterprise";

    @Inject
    public EnterpriseLicenseCheck(LicenseManager licenseManager) {
        super(licenseManager, SUBJECT);
    }
}
