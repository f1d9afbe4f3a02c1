package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The import of user assets from LDAP; registered by the asset module, with no body in this build.
 */
public class LDAPUserAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<LDAPUserAssetImportBackend> {
    }

    @Inject
    public LDAPUserAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
