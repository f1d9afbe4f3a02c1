package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;

/**
 * The team sync of a SAML backend: its groups come with each sign-in, so it needs no setting of its own.
 */
public record SAMLTeamSyncBackendConfig(@JsonProperty("type") String type) implements TeamSyncBackendConfig {
    public static final String TYPE_NAME = "saml";

    public static SAMLTeamSyncBackendConfig empty() {
        return new SAMLTeamSyncBackendConfig(TYPE_NAME);
    }
}
