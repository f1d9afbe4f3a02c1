package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The Active Directory asset source; registered by the asset module, with no body in this build.
 */
public class ADAssetSourceBackend implements AssetSourceBackend {
    public interface Factory extends AssetSourceBackend.Factory<ADAssetSourceBackend> {
    }

    @Inject
    public ADAssetSourceBackend() {
    }

    public record Config() implements AssetSourceBackendConfig {
    }
}
