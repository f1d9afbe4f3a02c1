/*
 * Declares the audit event type strings for Data Lake actions. auditEventTypes reports all six
 * through one immutable set built once.
 */
package org.zennoren.plugins.datawarehouse.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The audit event types that the Data Lake resources record.
 */
public class DataLakeAuditEventTypes implements AuditEventTypes {
    public static final String STREAM_CONFIG_UPDATE = "data_lake:stream_config:update";
    public static final String JOB_OPTIMIZE = "data_lake:job:optimize";
    public static final String JOB_RESTORE = "data_lake:job:restore";
    public static final String JOB_DELETE = "data_lake:job:delete";
    public static final String TRIGGER_CANCEL = "data_lake:trigger:cancel";
    public static final String RESTORED_ARCHIVE_DELETE = "data_lake:restored_archive:delete";

    /**
     * Set.of yields an unmodifiable set and throws on duplicates, so every constant must be
     * distinct.
     */
    private static final Set<String> EVENT_TYPES = Set.of(
            STREAM_CONFIG_UPDATE,
            JOB_OPTIMIZE,
            JOB_RESTORE,
            JOB_DELETE,
            TRIGGER_CANCEL,
            RESTORED_ARCHIVE_DELETE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
