/*
 * Declares the four forwarder permissions with their descriptions and derives ALL, the set of
 * their permission strings. ForwarderModule registers this class through addPermissions.
 */
package org.zennoren.plugins.forwarder.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class ForwarderPermissions implements PluginPermissions {
    public static final String FORWARDERS_CREATE = "forwarders:create";
    public static final String FORWARDERS_READ = "forwarders:read";
    public static final String FORWARDERS_EDIT = "forwarders:edit";
    public static final String FORWARDERS_DELETE = "forwarders:delete";

    /**
     * ALL reads this set while the class is being initialized, so this field must stay declared
     * above ALL. Declared below it, PERMISSIONS would still be null when ALL is built.
     */
    private static final ImmutableSet<Permission> PERMISSIONS = ImmutableSet.of(
            Permission.create(FORWARDERS_CREATE, "Register forwarders"),
            Permission.create(FORWARDERS_READ, "Read forwarders"),
            Permission.create(FORWARDERS_EDIT, "Edit forwarders"),
            Permission.create(FORWARDERS_DELETE, "Delete forwarders"));

    /** Every forwarder permission string. */
    public static final Set<String> ALL = PERMISSIONS.stream().map(Permission::permission).collect(Collectors.toUnmodifiableSet());

    @Override
    public Set<Permission> permissions() {
        return PERMISSIONS;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Readers get no forwarder permission by default, so each one must be granted explicitly.
        return Set.of();
    }
}
