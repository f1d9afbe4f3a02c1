/*
 * Registers a fixed set of audit event type names for license actions. They cover creating and
 * deleting licenses, delete requests, acknowledging traffic limit violations and thresholds, and
 * updating violation settings.
 */
package org.zennoren.plugins.license.audit;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;

public class LicenseAuditEventTypes implements AuditEventTypes {
    private static final Set<String> TYPES = Set.of(
            "license:license:create",
            "license:license:delete",
            "license:license:delete_request",
            "license:traffic_limit_violation:acknowledged",
            "license:traffic_limit_violation_settings:update",
            "license:traffic_threshold:acknowledged");

    @Override
    public Set<String> auditEventTypes() {
        return TYPES;
    }
}
