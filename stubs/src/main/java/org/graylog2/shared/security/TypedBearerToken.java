// Host stand-in: a sign-in credential of a type that an authentication service backend reads.
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationToken;
import org.graylog2.audit.AuditActor;

public record TypedBearerToken(String token, AuditActor actor, String type) implements AuthenticationToken {
    @Override
    public Object getPrincipal() {
        return type;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
