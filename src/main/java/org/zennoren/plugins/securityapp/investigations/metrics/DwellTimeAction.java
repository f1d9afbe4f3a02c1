package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Map;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * The dwell time: from the earliest log held as evidence to the investigation's creation.
 */
public record DwellTimeAction(Investigation investigation, DateTime earliestLog) implements InvestigationMetricAction {
    @Override
    public String name() {
        return "dwell_time";
    }

    @Override
    public Map<String, Object> values() {
        return Map.of("duration_ms", investigation.createdAt().getMillis() - earliestLog.getMillis());
    }
}
