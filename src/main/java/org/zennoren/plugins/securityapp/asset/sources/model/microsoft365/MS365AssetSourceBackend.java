package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;

/**
 * The Microsoft 365 asset source; registered by the asset module, with no body in this build.
 */
public class MS365AssetSourceBackend implements AssetSourceBackend {
    public interface Factory extends AssetSourceBackend.Factory<MS365AssetSourceBackend> {
    }

    @Inject
    public MS365AssetSourceBackend() {
    }

    public record Config() implements AssetSourceBackendConfig {
    }
}
