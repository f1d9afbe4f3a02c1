package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Map;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * The time to detect: from the earliest event held as evidence to the investigation's creation.
 */
public record TimeToDetectAction(Investigation investigation, DateTime earliestEvent) implements InvestigationMetricAction {
    @Override
    public String name() {
        return "time_to_detect";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("duration_ms", investigation.createdAt().getMillis() - earliestEvent.getMillis());
    }
}
