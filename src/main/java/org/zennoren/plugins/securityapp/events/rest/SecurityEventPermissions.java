/*
 * Declares the permission strings for security events and registers four of them with the
 * platform. ALL also collects permissions from other areas that readers and managers of security
 * events depend on.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityEventPermissions implements PluginPermissions {
    public static final String SECURITY_EVENT_CREATE = "security_event:create";
    public static final String SECURITY_EVENT_EDIT = "security_event:edit";
    public static final String SECURITY_EVENT_DELETE = "security_event:delete";
    public static final String SECURITY_EVENT_EXECUTE_NOTIFICATIONS = "security_event:execute_notifications";
    /**
     * Permissions from another area that reading security events relies on; they appear in ALL but
     * are not registered by this class.
     */
    public static final Set<String> READER_DEPENDENCIES = ImmutableSet.of("investigations:read");
    /**
     * Event-definition and event-notification rights that managing security events also requires;
     * like the reader set, they are listed in ALL only.
     */
    public static final Set<String> MANAGER_DEPENDENCIES = ImmutableSet.of(
            "eventdefinitions:create",
            "eventdefinitions:edit",
            "eventdefinitions:delete",
            "eventnotifications:create",
            "eventnotifications:read",
            "eventnotifications:edit",
            "eventnotifications:delete"
    );

    /**
     * Union of the four own permissions and both dependency sets; ImmutableSet keeps insertion
     * order and drops any repeats.
     */
    public static final Set<String> ALL = ImmutableSet.<String>builder()
            .add(SECURITY_EVENT_CREATE)
            .add(SECURITY_EVENT_EDIT)
            .add(SECURITY_EVENT_DELETE)
            .add(SECURITY_EVENT_EXECUTE_NOTIFICATIONS)
            .addAll(READER_DEPENDENCIES)
            .addAll(MANAGER_DEPENDENCIES)
            .build();

    /**
     * Only the four own permissions are registered, each with an empty description.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(SECURITY_EVENT_CREATE, ""),
            Permission.create(SECURITY_EVENT_EDIT, ""),
            Permission.create(SECURITY_EVENT_DELETE, ""),
            Permission.create(SECURITY_EVENT_EXECUTE_NOTIFICATIONS, "")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * Readers receive no permission from this class by default.
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        return Collections.emptySet();
    }
}
