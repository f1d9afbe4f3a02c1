/*
 * Declares the single asset permission, asset:read, with its description, to the plugin permission
 * system.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class AssetPermissions implements PluginPermissions {
    public static final String ASSET_READ = "asset:read";

    /**
     * Holds ASSET_READ, the only permission string declared here.
     */
    public static final Set<String> ALL = ImmutableSet.of(ASSET_READ);

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(Permission.create(ASSET_READ, "Read assets"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Returns an empty set, so asset:read is not among the reader base permissions.
        return Set.of();
    }
}
