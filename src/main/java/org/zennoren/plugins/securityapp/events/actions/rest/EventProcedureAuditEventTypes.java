package org.zennoren.plugins.securityapp.events.actions.rest;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The event procedures' audit event types; no event procedure endpoint of this build audits an event.
 */
public class EventProcedureAuditEventTypes implements AuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
