/*
 * Declares three license permissions, for reading, installing and deleting licenses, and adds none
 * of them to the base permissions of readers.
 */
package org.zennoren.plugins.license.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class LicenseRestPermissions implements PluginPermissions {
    public static final String LICENSES_READ = "licenses:read";
    public static final String LICENSES_CREATE = "licenses:create";
    public static final String LICENSES_DELETE = "licenses:delete";

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(LICENSES_READ, "Read licenses"),
            Permission.create(LICENSES_CREATE, "Install licenses"),
            Permission.create(LICENSES_DELETE, "Delete licenses"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set means a reader gets no license access unless a permission is granted
        // explicitly.
        return Set.of();
    }
}
