/*
 * The "open" metric action. Its values hold the investigation's creation time, converted from a
 * Joda DateTime to a java.util.Date.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Map;

import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * The investigation was opened.
 */
public record OpenAction(Investigation investigation) implements InvestigationMetricAction {
    @Override
    public String name() {
        return "open";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("created_at", investigation.createdAt().toDate());
    }
}
