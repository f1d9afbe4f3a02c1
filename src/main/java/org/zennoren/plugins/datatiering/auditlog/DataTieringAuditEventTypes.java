package org.zennoren.plugins.datatiering.auditlog;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * No data tiering endpoint in this build writes audit events.
 */
public class DataTieringAuditEventTypes implements AuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
