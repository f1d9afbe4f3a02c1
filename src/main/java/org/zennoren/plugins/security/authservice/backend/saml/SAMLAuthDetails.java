package org.zennoren.plugins.security.authservice.backend.saml;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * What an accepted SAML response says: the request it answers, the user, and the IdP's session indexes.
 */
public record SAMLAuthDetails(String inResponseTo, SAMLUserDetails userDetails, Set<String> sessionIndexes) {
    public record SAMLUserDetails(String nameId, String email, @Nullable String userName, @Nullable String firstName,
                                  @Nullable String lastName, @Nullable String fullName, Set<String> groups) {
    }
}
