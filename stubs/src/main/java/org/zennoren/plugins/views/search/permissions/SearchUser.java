// Host stand-in: the user a search or view request runs as.
package org.zennoren.plugins.views.search.permissions;

import org.graylog2.plugin.database.users.User;

public class SearchUser {
    private final User user;

    public SearchUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public String username() {
        return user.getName();
    }
}
