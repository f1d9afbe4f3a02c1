package org.zennoren.plugins.archive.license;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Valid while a license covers archiving: one for the archive subject itself or, through the
 * license manager's parent lookup, an Enterprise license.
 */
public class ArchiveLicenseCheck extends LicenseCheck {
    public static final String SUBJECT = "/license/enterprise/archive";

    @Inject
    public ArchiveLicenseCheck(LicenseManager licenseManager) {
        super(licenseManager, SUBJECT);
    }
}
