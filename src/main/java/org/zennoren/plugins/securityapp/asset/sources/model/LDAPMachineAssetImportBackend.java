package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The import of machine assets from LDAP; registered by the asset module, with no body in this build.
 */
public class LDAPMachineAssetImportBackend implements AssetImportBackend {
    public interface Factory extends AssetImportBackend.Factory<LDAPMachineAssetImportBackend> {
    }

    @Inject
    public LDAPMachineAssetImportBackend() {
    }

    public record Config() implements AssetImportBackendConfig {
    }
}
