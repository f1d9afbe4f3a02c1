// Host stand-in: the permissions that a plug-in declares.
package org.graylog2.plugin.security;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.security.authzroles.BuiltinRole;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();

    default Set<String> allPermissions() {
        return permissions().stream().map(Permission::permission).collect(Collectors.toSet());
    }

    default Set<BuiltinRole> builtinRoles() {
        return Set.of();
    }
}
