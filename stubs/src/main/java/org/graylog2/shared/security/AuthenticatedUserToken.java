// Host stand-in: signs in a user that an authentication service backend has already authenticated; only the
// session creator makes it.
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationToken;
import org.graylog2.plugin.database.users.User;

public record AuthenticatedUserToken(User user) implements AuthenticationToken {
    @Override
    public Object getPrincipal() {
        return user;
    }

    @Override
    public Object getCredentials() {
        return user.getId();
    }
}
