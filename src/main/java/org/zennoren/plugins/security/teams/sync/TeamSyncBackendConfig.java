package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The configuration of a team sync backend, typed by its registered name in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface TeamSyncBackendConfig {
    String type();
}
