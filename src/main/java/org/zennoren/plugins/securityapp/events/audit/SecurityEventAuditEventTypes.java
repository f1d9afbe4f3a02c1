/*
 * Lists the five audit event types that the security event endpoints record.
 */
package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The audit event types of the security event endpoints.
 */
public class SecurityEventAuditEventTypes implements AuditEventTypes {
    /**
     * Each type is "security_events:event:" plus an action; the set is immutable and unordered.
     */
    private static final Set<String> TYPES = Set.of("security_events:event:create",
            "security_events:event:update",
            "security_events:event:bulkUpdateOwner",
            "security_events:event:bulkUpdateStatus",
            "security_events:event:bulkAddNote");

    @Override
    public Set<String> auditEventTypes() {
        return TYPES;
    }
}
