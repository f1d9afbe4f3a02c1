package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;

/**
 * The import of user assets from Microsoft 365; registered by the asset module, with no body in this build.
 */
public class MS365UserAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<MS365UserAssetImportBackend> {
    }

    @Inject
    public MS365UserAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
