// Host stand-in: signs a request in by the id of its session (the "authentication" cookie).
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationToken;

public record SessionIdToken(String sessionId) implements AuthenticationToken {
    @Override
    public Object getPrincipal() {
        return sessionId;
    }

    @Override
    public Object getCredentials() {
        return sessionId;
    }
}
