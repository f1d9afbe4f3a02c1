/*
 * Declares four permission strings and hands them to the host as one fixed set. Readers get none
 * of them by default, so each permission has to be granted explicitly.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions that the Illuminate bundle, hub and override resources check.
 */
public class BundleManagementRestPermissions implements PluginPermissions {
    public static final String BUNDLE_MANAGEMENT_READ = "illuminate_bundle_management:read";
    public static final String BUNDLE_MANAGEMENT_UPLOAD = "illuminate_bundle_management:upload";
    public static final String BUNDLE_MANAGEMENT_ENABLE = "illuminate_bundle_management:enable";
    public static final String BUNDLE_MANAGEMENT_INSTALL = "illuminate_bundle_management:install";

    /**
     * Built once per instance and returned as is; ImmutableSet keeps callers from changing it and
     * keeps the declared order.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(BUNDLE_MANAGEMENT_READ, "Read Illuminate bundles, packs and status"),
            Permission.create(BUNDLE_MANAGEMENT_UPLOAD, "Upload and delete Illuminate bundles"),
            Permission.create(BUNDLE_MANAGEMENT_ENABLE, "Enable Illuminate bundles"),
            Permission.create(BUNDLE_MANAGEMENT_INSTALL, "Install and uninstall Illuminate packs")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * An empty set means a plain reader is given none of these permissions.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
