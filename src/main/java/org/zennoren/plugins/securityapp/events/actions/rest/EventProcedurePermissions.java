/*
 * Declares eight permission strings of the form "<resource>:<action>", four for event procedures
 * and four for their steps. ALL exposes the bare strings. permissions() pairs each string with a
 * description, and readerBasePermissions adds none of them.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The event procedures' permissions.
 */
public class EventProcedurePermissions implements PluginPermissions {
    public static final String EVENT_PROCEDURES_READ = "event_procedures:read";
    public static final String EVENT_PROCEDURES_CREATE = "event_procedures:create";
    public static final String EVENT_PROCEDURES_EDIT = "event_procedures:edit";
    public static final String EVENT_PROCEDURES_DELETE = "event_procedures:delete";
    public static final String EVENT_PROCEDURE_STEPS_READ = "event_procedure_steps:read";
    public static final String EVENT_PROCEDURE_STEPS_CREATE = "event_procedure_steps:create";
    public static final String EVENT_PROCEDURE_STEPS_EDIT = "event_procedure_steps:edit";
    public static final String EVENT_PROCEDURE_STEPS_DELETE = "event_procedure_steps:delete";

    /**
     * ALL must list the same strings as the permissions set below. A new constant needs adding to
     * both.
     */
    public static final Set<String> ALL = ImmutableSet.of(EVENT_PROCEDURES_READ, EVENT_PROCEDURES_CREATE, EVENT_PROCEDURES_EDIT, EVENT_PROCEDURES_DELETE, EVENT_PROCEDURE_STEPS_READ, EVENT_PROCEDURE_STEPS_CREATE, EVENT_PROCEDURE_STEPS_EDIT, EVENT_PROCEDURE_STEPS_DELETE);

    /**
     * Built once per instance; each Permission pairs a string with the text shown for it.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(EVENT_PROCEDURES_READ, "Read event procedures"),
            Permission.create(EVENT_PROCEDURES_CREATE, "Create event procedures"),
            Permission.create(EVENT_PROCEDURES_EDIT, "Edit event procedures"),
            Permission.create(EVENT_PROCEDURES_DELETE, "Delete event procedures"),
            Permission.create(EVENT_PROCEDURE_STEPS_READ, "Read event procedure steps"),
            Permission.create(EVENT_PROCEDURE_STEPS_CREATE, "Create event procedure steps"),
            Permission.create(EVENT_PROCEDURE_STEPS_EDIT, "Edit event procedure steps"),
            Permission.create(EVENT_PROCEDURE_STEPS_DELETE, "Delete event procedure steps"));

    @Override
    public Set<Permission> permissions() {
        // The same immutable set is returned on every call.
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Returning an empty set gives readers none of these permissions by default.
        return Set.of();
    }
}
