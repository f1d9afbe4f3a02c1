package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;

/**
 * The import of machine assets from Microsoft 365; registered by the asset module, with no body in this build.
 */
public class MS365MachineAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<MS365MachineAssetImportBackend> {
    }

    @Inject
    public MS365MachineAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
