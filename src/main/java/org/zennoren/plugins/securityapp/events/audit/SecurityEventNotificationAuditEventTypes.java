package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The audit event types of the security event notification endpoints.
 */
public class SecurityEventNotificationAuditEventTypes implements AuditEventTypes {
    private static final Set<String> TYPES = Set.of("security_event_notifications:event:execute");

    @Override
    public Set<String> auditEventTypes() {
        return TYPES;
    }
}
