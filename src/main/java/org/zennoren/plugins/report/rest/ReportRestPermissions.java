/*
 * Declares the six report permission strings and hands them to the plugin permission system. It
 * grants no reader base permissions and defines no built-in roles.
 */
package org.zennoren.plugins.report.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class ReportRestPermissions implements PluginPermissions {
    public static final String REPORT_READ = "report:read";
    public static final String REPORT_CREATE = "report:create";
    public static final String REPORT_DELETE = "report:delete";
    public static final String REPORT_UPDATE = "report:update";
    public static final String REPORT_DOWNLOAD = "report:download";
    public static final String REPORT_EMAIL = "report:email";
    /**
     * Pairs each permission string with the human-readable description that is shown for it.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(REPORT_READ, "Read available report"),
            Permission.create(REPORT_CREATE, "Create new report"),
            Permission.create(REPORT_DELETE, "Delete report"),
            Permission.create(REPORT_UPDATE, "Update report"),
            Permission.create(REPORT_DOWNLOAD, "Download report"),
            Permission.create(REPORT_EMAIL, "Send report email")
    );

    /**
     * Built with no entries, so builtinRoles always returns an empty set.
     */
    private static final ImmutableSet<BuiltinRole> BUILTIN_ROLES = ImmutableSet.<BuiltinRole>builder()
            .build();

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILTIN_ROLES;
    }

    @Override
    public Set<String> allPermissions() {
        // Builds a fresh instance and maps its permissions to their string names, giving exactly
        // the six constants above, such as "report:read".
        return new ReportRestPermissions().permissions().stream().map(org.graylog2.plugin.security.Permission::permission).collect(Collectors.toSet());
    }
}
