package org.zennoren.plugins.securityapp.asset.scheduling;

import jakarta.inject.Inject;

/**
 * Schedules the asset sync jobs; made by its factory. This build holds no call to it.
 */
public class AssetJobSchedulingService {
    public interface Factory {
        AssetJobSchedulingService create();
    }

    @Inject
    public AssetJobSchedulingService() {
    }
}
