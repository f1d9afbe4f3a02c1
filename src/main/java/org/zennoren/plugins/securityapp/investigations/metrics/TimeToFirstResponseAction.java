package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Map;

import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * The first response to an investigation: the time from its creation to its last update.
 */
public record TimeToFirstResponseAction(Investigation investigation) implements InvestigationMetricAction {
    @Override
    public String name() {
        return "time_to_first_response";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("duration_ms", investigation.updatedAt().getMillis() - investigation.createdAt().getMillis());
    }
}
