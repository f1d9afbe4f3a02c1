package org.zennoren.plugins.securityapp.sigma.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The Sigma rule audit event types; no Sigma endpoint of this build audits an event.
 */
public class SigmaAuditEventTypes implements AuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
