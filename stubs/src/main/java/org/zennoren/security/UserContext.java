// Host stand-in: the signed-in user of a request, handed to resources with @Context.
package org.zennoren.security;

import org.graylog2.plugin.database.users.User;

public class UserContext {
    private final User user;

    public UserContext(User user) {
        this.user = user;
    }

    public String getUserId() {
        return user.getId();
    }

    public User getUser() {
        return user;
    }
}
