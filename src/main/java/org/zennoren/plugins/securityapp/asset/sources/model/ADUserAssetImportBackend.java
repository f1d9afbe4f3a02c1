package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The import of user assets from Active Directory; registered by the asset module, with no body in this build.
 */
public class ADUserAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<ADUserAssetImportBackend> {
    }

    @Inject
    public ADUserAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
