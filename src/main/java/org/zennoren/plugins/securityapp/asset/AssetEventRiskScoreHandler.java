package org.zennoren.plugins.securityapp.asset;

import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The service that carries event risk scores over to assets. This build holds no rule for how an event changes an
 * asset's risk score, so it starts and stops and does nothing in between.
 */
public class AssetEventRiskScoreHandler extends AbstractIdleService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
