// Host stand-in: who caused an audit event.
package org.graylog2.audit;

public record AuditActor(String urn) {
    public static AuditActor user(String username) {
        return new AuditActor("urn:graylog:user:" + username);
    }
}
