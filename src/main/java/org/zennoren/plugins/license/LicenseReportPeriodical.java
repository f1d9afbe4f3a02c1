package org.zennoren.plugins.license;

import org.graylog2.plugin.periodical.Periodical;

/**
 * The daily license report; this build has no report to send, so a run does nothing.
 */
public class LicenseReportPeriodical extends Periodical {
    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 86400;
    }

    @Override
    public void doRun() {
    }
}
