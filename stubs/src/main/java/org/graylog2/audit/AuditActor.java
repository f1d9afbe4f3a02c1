// Host stand-in: who caused an audit event.
package org.graylog2.audit;

import org.graylog2.plugin.system.NodeId;

/**
 * URNs here start with urn:host, whereas Graylog's own AuditActor builds urn:graylog URNs.
 */
public record AuditActor(String urn) {
    public static AuditActor system(NodeId nodeId) {
        return new AuditActor("urn:host:node:" + nodeId);
    }

    public static AuditActor user(String username) {
        return new AuditActor("urn:host:user:" + username);
    }
}
