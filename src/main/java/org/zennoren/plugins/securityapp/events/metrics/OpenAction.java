package org.zennoren.plugins.securityapp.events.metrics;

import java.util.Map;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The security event was opened: the time from the event to its record.
 */
public record OpenAction(SecurityEvent securityEvent, DateTime eventTimestamp) implements SecurityEventMetricAction {
    @Override
    public String name() {
        return "open";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("duration_ms", securityEvent.updatedAt().getMillis() - eventTimestamp.getMillis());
    }
}
