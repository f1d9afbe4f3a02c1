// Host stand-in: a role that a plug-in declares, with its permissions.
package org.zennoren.security.authzroles;

import java.util.Set;

public record BuiltinRole(String name, String description, Set<String> permissions) {
    public static BuiltinRole create(String name, String description, Set<String> permissions) {
        return new BuiltinRole(name, description, permissions);
    }
}
