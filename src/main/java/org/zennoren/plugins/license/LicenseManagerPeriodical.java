/*
 * Runs the license manager's status check once at startup with no delay, then every 300 seconds,
 * so violation days and the remaining-traffic warning are refreshed every five minutes.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Checks the license states at a fixed rate.
 */
public class LicenseManagerPeriodical extends Periodical {
    private final LicenseManager licenseManager;

    @Inject
    public LicenseManagerPeriodical(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        return 300;
    }

    @Override
    public void doRun() {
        licenseManager.checkStatus();
    }
}
