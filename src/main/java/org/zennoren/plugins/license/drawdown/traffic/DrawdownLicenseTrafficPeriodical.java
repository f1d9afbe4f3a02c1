package org.zennoren.plugins.license.drawdown.traffic;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.drawdown.DrawdownLicenseCheckoutPeriodical;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseService;

/**
 * Checks the live drawdown contracts out with the license server more often than the checkout
 * periodical, so that the traffic they report stays current.
 */
public class DrawdownLicenseTrafficPeriodical extends DrawdownLicenseCheckoutPeriodical {
    @Inject
    public DrawdownLicenseTrafficPeriodical(DrawdownLicenseService drawdownLicenseService) {
        super(drawdownLicenseService);
    }

    @Override
    public int getPeriodSeconds() {
        return 900;
    }
}
