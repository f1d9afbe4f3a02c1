package org.zennoren.plugins.illuminate.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The audit event types that the data adapter override resource records.
 */
public class DataAdapterOverrideAuditEventTypes implements AuditEventTypes {
    public static final String DATA_ADAPTER_OVERRIDE = "data_adapter_overrides:data_adapter:override";

    private static final Set<String> EVENT_TYPES = Set.of(DATA_ADAPTER_OVERRIDE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
