/*
 * Schedules a status refresh: the host runs doRun at once and then every 60 seconds. Each run
 * calls updateStatus, which rereads the bundles and logs a change of the enabled bundle.
 */
package org.zennoren.plugins.illuminate.status;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;

/**
 * Reads the Illuminate status again every minute through {@link IlluminateStatusService}.
 */
public class IlluminateStatusPeriodical extends Periodical {
    private final IlluminateStatusService statusService;

    @Inject
    public IlluminateStatusPeriodical(IlluminateStatusService statusService) {
        this.statusService = statusService;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        return 60;
    }

    @Override
    public void doRun() {
        statusService.updateStatus();
    }
}
