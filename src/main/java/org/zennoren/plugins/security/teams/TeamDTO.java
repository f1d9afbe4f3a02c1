/*
 * Holds a team as stored in MongoDB and serialized to JSON; a synced team carries the
 * authentication service id and the group's uid. The compact constructor fills defaults so readers
 * never see null for users, roles, type or authServiceUid, and the Builder goes through that same
 * constructor, so a built team gets the same defaults.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team of users, by their ids, with the roles it grants; a synced team belongs to a group of an authentication
 * service.
 */
public record TeamDTO(@Id @ObjectId @Nullable String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("description") @Nullable String description,
                      @JsonProperty("users") Set<String> users,
                      @JsonProperty("roles") Set<String> roles,
                      @JsonProperty("type") Type type,
                      @JsonProperty("auth_service_id") @Nullable String authServiceId,
                      @JsonProperty("auth_service_uid") Optional<String> authServiceUid) {
    public enum Type {
        REGULAR, SYNCED
    }

    /**
     * Null users or roles become an empty immutable set, a null type becomes REGULAR and a null
     * authServiceUid becomes Optional.empty(); id, name, description and authServiceId may stay
     * null.
     */
    public TeamDTO {
        users = users == null ? Set.of() : users;
        roles = roles == null ? Set.of() : roles;
        type = type == null ? Type.REGULAR : type;
        authServiceUid = authServiceUid == null ? Optional.empty() : authServiceUid;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // authServiceUid is unwrapped to null here and wrapped again by build() with
        // Optional.ofNullable, so an empty uid survives a toBuilder().build() round trip.
        return builder().id(id).name(name).description(description).users(users).roles(roles).type(type)
                .authServiceId(authServiceId).authServiceUid(authServiceUid.orElse(null));
    }

    /**
     * All fields start null; build() leaves the defaulting to the record's constructor.
     */
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private Set<String> users;
        private Set<String> roles;
        private Type type;
        private String authServiceId;
        private String authServiceUid;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder users(Set<String> users) {
            this.users = users;
            return this;
        }

        public Builder roles(Set<String> roles) {
            this.roles = roles;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder authServiceId(String authServiceId) {
            this.authServiceId = authServiceId;
            return this;
        }

        public Builder authServiceUid(String authServiceUid) {
            this.authServiceUid = authServiceUid;
            return this;
        }

        public TeamDTO build() {
            return new TeamDTO(id, name, description, users, roles, type, authServiceId, Optional.ofNullable(authServiceUid));
        }
    }
}
