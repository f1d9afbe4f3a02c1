// Host stand-in: the user that a request runs as.
package org.graylog2.plugin.database.users;

public interface User {
    String getName();
}
