/*
 * Re-fetches a SAML backend's IdP metadata and compares it with the metadata the config holds.
 * When they differ, it stores the updated backend and returns the updated config. A fetch or parse
 * failure is logged and the given config is returned unchanged, so callers always receive a
 * config.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.security.authservice.DBAuthServiceBackendService;

/**
 * Reads a SAML backend's IdP metadata again from its URL, and saves the backend when the metadata changed; a failed
 * fetch keeps the stored metadata.
 */
public class SAMLMetadataRefresher {
    private static final Logger LOG = LoggerFactory.getLogger(SAMLMetadataRefresher.class);

    private final SAMLMetadataReceiver metadataReceiver;
    private final DBAuthServiceBackendService dbService;

    @Inject
    public SAMLMetadataRefresher(SAMLMetadataReceiver metadataReceiver, DBAuthServiceBackendService dbService) {
        this.metadataReceiver = metadataReceiver;
        this.dbService = dbService;
    }

    public SAMLAuthServiceBackendConfig refresh(String backendId, SAMLAuthServiceBackendConfig config) {
        // A null URL means there is no metadata URL to fetch from, so the stored metadata stays as
        // it is.
        if (config.idpMetadataUrl() == null) {
            return config;
        }
        try {
            final SAMLIdpMetadata metadata = metadataReceiver.fetchIdpMetadata(config.idpMetadataUrl());
            // Record equality compares every field, including the order of the certificate list,
            // so certificates that come back reordered count as a change.
            if (metadata.equals(config.idpMetadata())) {
                return config;
            }
            final SAMLAuthServiceBackendConfig updated = config.withIdpMetadata(metadata);
            // If the backend no longer exists, nothing is saved, but the updated config is still
            // returned.
            dbService.get(backendId).ifPresent(backend -> dbService.save(backend.withConfig(updated)));
            return updated;
        } catch (IllegalArgumentException e) {
            LOG.warn("Unable to refresh the IdP metadata of backend <{}>: {}", backendId, e.getMessage());
            return config;
        }
    }
}
