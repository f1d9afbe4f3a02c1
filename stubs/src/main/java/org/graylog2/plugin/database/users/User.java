// Host stand-in: the user that a request runs as.
package org.graylog2.plugin.database.users;

import java.util.List;

import org.joda.time.DateTimeZone;

public interface User {
    String getId();

    String getName();

    String getFullName();

    String getEmail();

    /** Shiro permission strings: the root user's "*", or those of the user's roles. */
    List<String> getPermissions();

    DateTimeZone getTimeZone();

    /** Whether the user holds every permission (the root user). */
    default boolean isLocalAdmin() {
        return getPermissions().contains("*");
    }
}
