package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team of users, by their ids.
 */
public record TeamDTO(@Id @ObjectId @Nullable String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("description") @Nullable String description,
                      @JsonProperty("users") Set<String> users) {
    public TeamDTO {
        users = users == null ? Set.of() : users;
    }
}
