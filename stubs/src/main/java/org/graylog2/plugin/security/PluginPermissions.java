// Host stand-in: the permissions that a plug-in declares.
package org.graylog2.plugin.security;

import java.util.Set;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();
}
