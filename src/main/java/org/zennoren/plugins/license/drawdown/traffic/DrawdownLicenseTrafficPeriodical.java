package org.zennoren.plugins.license.drawdown.traffic;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseService;

/**
 * Checks the live drawdown contracts out with the license server at a fixed rate.
 */
public class DrawdownLicenseTrafficPeriodical extends Periodical {
    private final DrawdownLicenseService drawdownLicenseService;

    @Inject
    public DrawdownLicenseTrafficPeriodical(DrawdownLicenseService drawdownLicenseService) {
        this.drawdownLicenseService = drawdownLicenseService;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 900;
    }

    @Override
    public void doRun() {
        drawdownLicenseService.checkout();
    }
}
