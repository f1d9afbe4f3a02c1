package org.zennoren.plugins.illuminate.development;

import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The initializer that would watch a development directory of Illuminate content; this build reads no such
 * directory, so it starts and stops and does nothing in between.
 */
public class DevelopmentDirectoryObserverService extends AbstractIdleService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
