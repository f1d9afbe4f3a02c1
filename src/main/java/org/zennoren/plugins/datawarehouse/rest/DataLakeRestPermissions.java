/*
 * Declares the five Data Lake permission strings as constants, so the resources check exactly
 * these values. It also registers each one with a description through the plugin permission
 * interface. Each string has the form domain:action, for example data_lake_archive:delete.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions that the Data Lake resources check.
 */
public class DataLakeRestPermissions implements PluginPermissions {
    public static final String DATA_LAKE_READ = "data_lake:read";
    public static final String DATA_LAKE_CONFIG_UPDATE = "data_lake_config:update";
    public static final String DATA_LAKE_ARCHIVE_RESTORE = "data_lake_archive:restore";
    public static final String DATA_LAKE_ARCHIVE_DELETE = "data_lake_archive:delete";
    public static final String DATA_LAKE_ARCHIVE_OPTIMIZE = "data_lake_archive:optimize";

    /**
     * The set is built once, and permissions() hands out this same immutable set on every call.
     */
    private static final ImmutableSet<Permission> PERMISSIONS = ImmutableSet.of(
            Permission.create(DATA_LAKE_READ, "Read Data Lake archives and stream configurations"),
            Permission.create(DATA_LAKE_CONFIG_UPDATE, "Update Data Lake stream configurations"),
            Permission.create(DATA_LAKE_ARCHIVE_RESTORE, "Retrieve Data Lake archives and follow Data Lake jobs"),
            Permission.create(DATA_LAKE_ARCHIVE_DELETE, "Delete Data Lake archives"),
            Permission.create(DATA_LAKE_ARCHIVE_OPTIMIZE, "Optimize Data Lake archives"));

    @Override
    public Set<Permission> permissions() {
        return PERMISSIONS;
    }

    /**
     * Returns an empty set, so a reader gets none of these permissions by default, and each one
     * must be granted on its own.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
