/*
 * Calls the drawdown service's checkout 60 seconds after startup and then every 3600 seconds. Each
 * contract that is live at run time is therefore reported to the license server about once an
 * hour.
 */
package org.zennoren.plugins.license.drawdown;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;

/**
 * Checks the live drawdown contracts out with the license server at a fixed rate.
 */
public class DrawdownLicenseCheckoutPeriodical extends Periodical {
    private final DrawdownLicenseService drawdownLicenseService;

    @Inject
    public DrawdownLicenseCheckoutPeriodical(DrawdownLicenseService drawdownLicenseService) {
        this.drawdownLicenseService = drawdownLicenseService;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 3600;
    }

    @Override
    public void doRun() {
        drawdownLicenseService.checkout();
    }
}
