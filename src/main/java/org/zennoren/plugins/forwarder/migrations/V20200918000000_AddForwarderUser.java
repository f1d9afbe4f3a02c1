/*
 * Ensures that a built-in forwarder role exists carrying every permission in
 * ForwarderPermissions.ALL. It then ensures that the injected forwarder user exists and holds that
 * role plus the reader role.
 */
package org.zennoren.plugins.forwarder.migrations;

import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.ZonedDateTime;
import java.util.UUID;

import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.users.RoleService;

public class V20200918000000_AddForwarderUser extends Migration {

    private final RoleService roleService;
    private final String forwarderUser;
    private final MigrationHelpers helpers;

    @Inject
    public V20200918000000_AddForwarderUser(@Named("forwarder_user") String forwarderUser, RoleService roleService, MigrationHelpers migrationHelpers) {
        this.roleService = roleService;
        this.forwarderUser = forwarderUser;
        this.helpers = migrationHelpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2020-09-18T00:00:00Z");
    }

    @Override
    public void upgrade() {
        // ensureBuiltinRole returns the role's id, which the user's role set below needs, so this
        // step must run first.
        final String roleId = helpers.ensureBuiltinRole(
                "Forwarder System (Internal)",
                "Internal technical role. Grants access to register and pull configurations for forwarders (built-in)",
                ForwarderPermissions.ALL
        );
        // A fresh random UUID string is passed as the second argument on every run. The role set
        // combines the new role id with the reader role id, and a HashSet keeps them distinct.
        helpers.ensureUser(
                forwarderUser,
                UUID.randomUUID().toString(),
                "Forwarder",
                "System User (built-in)",
                "<No Mail Address>",
                Sets.newHashSet(roleId, roleService.getReaderRoleObjectId()),
                true);
    }
}
