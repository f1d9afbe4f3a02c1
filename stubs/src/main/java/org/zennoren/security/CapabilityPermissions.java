// Host stand-in: the permissions that a plug-in's capabilities (view, manage, own) grant.
package org.zennoren.security;

import java.util.Set;

public interface CapabilityPermissions {
    Set<String> readPermissions();

    default Set<String> editPermissions() {
        return Set.of();
    }

    default Set<String> deletePermissions() {
        return Set.of();
    }
}
