package org.zennoren.plugins.securityapp.asset.sources.model;

import jakarta.inject.Inject;

/**
 * The LDAP asset source; registered by the asset module, with no body in this build.
 */
public class LDAPAssetSourceBackend implements AssetSourceBackend {
    public interface Factory extends AssetSourceBackend.Factory<LDAPAssetSourceBackend> {
    }

    @Inject
    public LDAPAssetSourceBackend() {
    }

    public record Config() implements AssetSourceBackendConfig {
    }
}
