/*
 * Specializes the generic license check by handing the Enterprise license URI, in string form, to
 * its constructor. All the checking itself is inherited.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Valid while an Enterprise license is valid.
 */
public class EnterpriseLicenseCheck extends LicenseCheck {
    @Inject
    public EnterpriseLicenseCheck(LicenseManager licenseManager) {
        super(licenseManager, LicenseConstants.LICENSE_ENTERPRISE_URI.toString());
    }
}
