// Host stand-in: the audit log; it writes each event to the server log.
package org.graylog2.audit;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger("audit");

    public void success(AuditActor actor, String type) {
        success(actor, type, Map.of());
    }

    public void success(AuditActor actor, String type, Map<String, Object> context) {
        LOG.info("success {} by {} {}", type, actor.urn(), context);
    }
}
