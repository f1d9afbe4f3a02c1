package org.zennoren.plugins.securityapp.events.actions;

import java.util.Set;

import org.zennoren.security.CapabilityPermissions;

/**
 * The read permissions of event procedures and their steps.
 */
public class EventProcedureCapabilities implements CapabilityPermissions {
    @Override
    public Set<String> readPermissions() {
        return Set.of("event_procedures:read", "event_procedure_steps:read");
    }
}
