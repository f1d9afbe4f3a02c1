// Host stand-in: a user of the host, the root user from the settings or one from the "users" collection.
package org.graylog2.users;

import java.util.List;

import org.graylog2.plugin.database.users.User;
import org.joda.time.DateTimeZone;

public record UserImpl(String getId, String getName, String getFullName, String getEmail,
                       List<String> getPermissions, DateTimeZone getTimeZone) implements User {
    @Override
    public String toString() {
        return getName;
    }
}
