/*
 * Migration that sets up the reporting plugin's built-in access. It creates a manager role with
 * every report REST permission plus user listing and dashboard reading. It also creates an
 * internal role with the narrow read permissions that report generation needs. Last, it creates a
 * system user holding that internal role and the reader role. The internal role's id returned by
 * the helper is what links the user to it, so the roles must be ensured before the user.
 */
package org.zennoren.plugins.report.migrations;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.users.RoleService;

public class V20171012124000_AddReportUser extends Migration {
    private final RoleService roleService;
    private final ReportRestPermissions reportRestPermissions;
    /**
     * Login name of the system user, read once from the plugin configuration when the migration is
     * constructed.
     */
    private final String reportUser;
    private final MigrationHelpers helpers;

    @Inject
    public V20171012124000_AddReportUser(ReportPluginConfiguration pluginConfiguration,
                                         RoleService roleService,
                                         ReportRestPermissions reportRestPermissions,
                                         MigrationHelpers helpers) {
        this.roleService = roleService;
        this.reportRestPermissions = reportRestPermissions;
        this.reportUser = pluginConfiguration.getUser();
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-10-12T12:40:00Z");
    }

    @Override
    public void upgrade() {

        // The set returned by allPermissions is extended in place below, so it has to be mutable,
        // or add throws an UnsupportedOperationException.
        final Set<String> managerPermissions =  reportRestPermissions.allPermissions();
        managerPermissions.add("users:list");
        managerPermissions.add("dashboards:read");

        helpers.ensureBuiltinRole(
                "Report Manager",
                "Grants full control over report configurations and read access to dashboards and users (built-in)",
                managerPermissions
        );

        final String roleId = helpers.ensureBuiltinRole(
                "Report System (Internal)",
                "Internal technical role. Grants Report System User necessary access to generate reports (built-in)",
                // permissions
                ImmutableSet.of(
                        "report:read",
                        "streams:read",
                        "dashboards:read",
                        "users:list"
                )
        );

        helpers.ensureUser(
                reportUser,
                UUID.randomUUID().toString(),
                "Report",
                "System User (built-in)",
                "<No Mail Address>",
                Sets.newHashSet(roleId, roleService.getReaderRoleObjectId())
        );
    }
}
