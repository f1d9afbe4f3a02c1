/*
 * Declares the Sigma permission strings and hands them, each with a description, to the plugin
 * permission system through permissions(). ALL and the permissions set list the same five strings.
 * readerBasePermissions() returns an empty set, so none of them is part of the reader base
 * permissions.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The Sigma rule permissions.
 */
public class SigmaRulePermissions implements PluginPermissions {
    public static final String SIGMA_RULES_READ = "sigma_rules:read";
    public static final String SIGMA_RULES_CREATE = "sigma_rules:create";
    public static final String SIGMA_RULES_EDIT = "sigma_rules:edit";
    public static final String SIGMA_RULES_DELETE = "sigma_rules:delete";
    public static final String SIGMA_REPOSITORY_READ = "sigma_repository:read";

    /**
     * Holds the bare strings, for code that needs names rather than Permission objects. A new
     * permission has to be added both here and to the set below.
     */
    public static final Set<String> ALL = ImmutableSet.of(SIGMA_RULES_READ, SIGMA_RULES_CREATE, SIGMA_RULES_EDIT, SIGMA_RULES_DELETE, SIGMA_REPOSITORY_READ);

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(SIGMA_RULES_READ, "Read Sigma rules"),
            Permission.create(SIGMA_RULES_CREATE, "Create Sigma rules"),
            Permission.create(SIGMA_RULES_EDIT, "Edit Sigma rules"),
            Permission.create(SIGMA_RULES_DELETE, "Delete Sigma rules"),
            Permission.create(SIGMA_REPOSITORY_READ, "Read Sigma rule repositories"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
