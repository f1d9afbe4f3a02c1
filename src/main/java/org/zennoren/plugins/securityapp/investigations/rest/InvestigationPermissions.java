/*
 * Declares the five investigation permissions to the plugin permission system, each as a string
 * constant with a description. ALL gives the plain strings for code that needs them as a set, and
 * permissions() gives the described Permission objects.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions that the investigations' endpoints check.
 */
public class InvestigationPermissions implements PluginPermissions {
    public static final String INVESTIGATIONS_READ = "investigations:read";
    public static final String INVESTIGATIONS_CREATE = "investigations:create";
    public static final String INVESTIGATIONS_EDIT = "investigations:edit";
    public static final String INVESTIGATIONS_DELETE = "investigations:delete";
    public static final String INVESTIGATIONS_ARCHIVE = "investigations:archive";

    /**
     * Must list the same strings as the permissions set below, because a constant added above but
     * missed here is absent from ALL.
     */
    public static final Set<String> ALL = ImmutableSet.of(INVESTIGATIONS_READ, INVESTIGATIONS_CREATE, INVESTIGATIONS_EDIT, INVESTIGATIONS_DELETE, INVESTIGATIONS_ARCHIVE);

    /**
     * Built once per instance and returned as is by permissions().
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(INVESTIGATIONS_READ, "Read investigations"),
            Permission.create(INVESTIGATIONS_CREATE, "Create investigations"),
            Permission.create(INVESTIGATIONS_EDIT, "Edit investigations"),
            Permission.create(INVESTIGATIONS_DELETE, "Delete investigations"),
            Permission.create(INVESTIGATIONS_ARCHIVE, "Archive investigations"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Empty, so none of these permissions is given as a reader base permission.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
