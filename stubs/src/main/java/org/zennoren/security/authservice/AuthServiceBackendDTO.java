// Host stand-in: a stored authentication service backend, in the "auth_service_backends" collection.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record AuthServiceBackendDTO(@Id @ObjectId @Nullable String id,
                                    @JsonProperty("title") String title,
                                    @JsonProperty("description") @Nullable String description,
                                    @JsonProperty("default_roles") Set<String> defaultRoles,
                                    @JsonProperty("config") AuthServiceBackendConfig config) {
    public AuthServiceBackendDTO {
        defaultRoles = defaultRoles == null ? Set.of() : defaultRoles;
    }

    public AuthServiceBackendDTO withConfig(AuthServiceBackendConfig newConfig) {
        return new AuthServiceBackendDTO(id, title, description, defaultRoles, newConfig);
    }
}
