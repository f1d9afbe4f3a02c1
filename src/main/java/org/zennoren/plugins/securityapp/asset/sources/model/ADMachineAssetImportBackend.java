package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The import of machine assets from Active Directory; registered by the asset module, with no body in this build.
 */
public class ADMachineAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<ADMachineAssetImportBackend> {
    }

    @Inject
    public ADMachineAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
