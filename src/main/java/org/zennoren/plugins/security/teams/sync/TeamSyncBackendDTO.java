/*
 * The stored settings of one team sync backend, tied to an authentication service backend by its
 * id, with the group selection, the default roles and a type-specific config.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored team sync backend of an authentication service: which groups it syncs and the roles new teams get.
 */
public record TeamSyncBackendDTO(@Id @ObjectId @Nullable String id,
                                 @JsonProperty("auth_service_backend_id") String authServiceBackendId,
                                 @JsonProperty("selection_type") SelectionType selectionType,
                                 @JsonProperty("selection") Set<String> selection,
                                 @JsonProperty("default_roles") Set<String> defaultRoles,
                                 @JsonProperty("config") TeamSyncBackendConfig config) {
    public enum SelectionType {
        ALL, INCLUDE, EXCLUDE
    }

    public TeamSyncBackendDTO {
        // Missing values default here to selection type ALL, an empty selection and empty default
        // roles; config may remain null.
        selectionType = selectionType == null ? SelectionType.ALL : selectionType;
        selection = selection == null ? Set.of() : selection;
        defaultRoles = defaultRoles == null ? Set.of() : defaultRoles;
    }
}
