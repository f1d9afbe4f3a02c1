package org.zennoren.plugins.securityapp.threatcampaign;

import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The initializer that keeps the threat chains' state; nothing in this build records a chain, so it starts and
 * stops and does nothing in between.
 */
public class ThreatChainStateManager extends AbstractIdleService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
