/*
 * Declares six audit event type strings, all prefixed illuminate_bundle_management, and returns
 * them as one immutable set from auditEventTypes().
 */
package org.zennoren.plugins.illuminate.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

/**
 * The audit event types that the Illuminate bundle and hub resources record.
 */
public class IlluminateBundleManagementAuditEventTypes implements AuditEventTypes {
    public static final String BUNDLE_UPLOAD = "illuminate_bundle_management:bundle:upload";
    public static final String BUNDLE_DELETE = "illuminate_bundle_management:bundle:delete";
    public static final String BUNDLE_ENABLE = "illuminate_bundle_management:bundle:enable";
    public static final String BUNDLE_INSTALL = "illuminate_bundle_management:bundle:install";
    public static final String BUNDLE_DOWNLOAD = "illuminate_bundle_management:bundle:download";
    public static final String PROCESSING_RESTART = "illuminate_bundle_management:processing:restart";

    /**
     * Set.of throws IllegalArgumentException on duplicates, so two constants with equal text would
     * break class initialization. A new constant must also be added here, or auditEventTypes()
     * will not report it.
     */
    private static final Set<String> EVENT_TYPES = Set.of(
            BUNDLE_UPLOAD,
            BUNDLE_DELETE,
            BUNDLE_ENABLE,
            BUNDLE_INSTALL,
            BUNDLE_DOWNLOAD,
            PROCESSING_RESTART);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
