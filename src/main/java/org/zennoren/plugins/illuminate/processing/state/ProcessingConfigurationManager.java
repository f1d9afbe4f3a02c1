package org.zennoren.plugins.illuminate.processing.state;

import com.google.common.util.concurrent.AbstractIdleService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The initializer that keeps the configuration of Illuminate processing on this node. This build runs no
 * Illuminate processing, so it starts and stops with nothing to load.
 */
public class ProcessingConfigurationManager extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingConfigurationManager.class);

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }

    /** Reloads and restarts processing on this node; with no processing in this build there is nothing to reload. */
    public void restart() {
        LOG.info("Illuminate processing restart requested; this build runs no Illuminate processing, so nothing is reloaded.");
    }
}
