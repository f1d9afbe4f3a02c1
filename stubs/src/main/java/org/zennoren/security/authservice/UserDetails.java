// Host stand-in: a user as an authentication service backend describes it, with its database id once provisioned.
package org.zennoren.security.authservice;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public record UserDetails(@Nullable String userId, String authServiceType, String authServiceId, String base64AuthServiceUid,
                          String username, String email, @Nullable String fullName, Set<String> defaultRoles) {
    public Optional<String> databaseId() {
        return Optional.ofNullable(userId);
    }

    public UserDetails withDatabaseId(String databaseId) {
        return new UserDetails(databaseId, authServiceType, authServiceId, base64AuthServiceUid, username, email, fullName, defaultRoles);
    }
}
