package org.zennoren.plugins.securityapp.sigma.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The Sigma git repository audit event types; no repository endpoint of this build audits an event.
 */
public class GitRepositoryAuditEventTypes implements AuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
