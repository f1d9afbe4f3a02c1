package org.zennoren.plugins.securityapp.events.metrics;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Writes security event metrics, each once per security event, into the security app's metrics index.
 */
public class SecurityEventMetricsService {
    static final String TIME_TO_FIRST_RESPONSE = "time_to_first_response";

    private final DBSecurityEventService dbSecurityEventService;
    private final SecurityAppMetricsIndexer metricsIndexer;

    @Inject
    public SecurityEventMetricsService(DBSecurityEventService dbSecurityEventService, SecurityAppMetricsIndexer metricsIndexer) {
        this.dbSecurityEventService = dbSecurityEventService;
        this.metricsIndexer = metricsIndexer;
    }

    public void recordMetric(SecurityEvent event, Set<? extends SecurityEventMetricAction> actions) {
        actions.forEach(action -> record(event, action.name(), action.values()));
    }

    /** The time from the event to its first response, now. */
    public void recordTimeFirstResponse(SecurityEvent event) {
        record(event, TIME_TO_FIRST_RESPONSE, Map.of("duration_ms",
                DateTime.now(DateTimeZone.UTC).getMillis() - event.event().eventTimestamp().getMillis()));
    }

    private void record(SecurityEvent event, String name, Map<String, Object> values) {
        if (!dbSecurityEventService.isMetricRecorded(event.id(), name)) {
            final Map<String, Object> metric = new HashMap<>(values);
            metric.put("security_event_id", event.id());
            metric.put("event_id", event.eventId());
            metric.put("action", name);
            metricsIndexer.index(metric);
            dbSecurityEventService.addMetricRecorded(event.id(), name);
            // The name also joins the record's metrics in place, so that a later save of the record keeps it, as
            // investigations keep theirs.
            event.recordedMetrics().add(name);
        }
    }
}
