package org.zennoren.plugins.securityapp.events.metrics;

import java.util.Map;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The security event was closed: the time from the event to its closing.
 */
public record CloseAction(SecurityEvent securityEvent) implements SecurityEventMetricAction {
    @Override
    public String name() {
        return "close";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("duration_ms", securityEvent.closedAt().getMillis() - securityEvent.event().eventTimestamp().getMillis());
    }
}
