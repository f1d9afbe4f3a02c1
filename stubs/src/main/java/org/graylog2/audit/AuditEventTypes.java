// Host stand-in: the audit event types that a plug-in declares.
package org.graylog2.audit;

import java.util.Set;

public interface AuditEventTypes {
    Set<String> auditEventTypes();
}
