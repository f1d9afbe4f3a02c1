package org.zennoren.plugins.securityapp.asset.rest;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The asset audit event types; no asset endpoint of this build audits an event.
 */
public class AssetAuditEventTypes implements AuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
