package org.zennoren.plugins.securityapp.investigations.metrics;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.graylog2.indexer.messages.Messages;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * Writes investigation metrics into the investigations metrics stream's index: each action once per investigation,
 * and each change of status.
 */
public class InvestigationMetricsService {
    public static final String INDEX_NAME = "gl-security-investigations-metrics_0";

    private final DBInvestigationService dbInvestigationService;
    private final Messages messages;

    @Inject
    public InvestigationMetricsService(DBInvestigationService dbInvestigationService, Messages messages) {
        this.dbInvestigationService = dbInvestigationService;
        this.messages = messages;
    }

    /** The action's name also joins the investigation's recorded metrics in place, so that a later save keeps it. */
    public void recordMetric(Investigation investigation, Set<? extends InvestigationMetricAction> actions) {
        for (InvestigationMetricAction action : actions) {
            if (!dbInvestigationService.isMetricRecorded(investigation.id(), action.name())) {
                write(investigation, action.name(), action.values());
                dbInvestigationService.addMetricRecorded(investigation.id(), action.name());
                investigation.recordedMetrics().add(action.name());
            }
        }
    }

    public void recordActionMetricForStatusChange(Investigation oldInvestigation, Investigation newInvestigation) {
        if (!Objects.equals(oldInvestigation.status(), newInvestigation.status())) {
            final Map<String, Object> values = new HashMap<>();
            values.put("previous_status", oldInvestigation.status());
            values.put("status", newInvestigation.status());
            write(newInvestigation, "status_change", values);
        }
    }

    private void write(Investigation investigation, String action, Map<String, Object> values) {
        final Map<String, Object> metric = new HashMap<>(values);
        metric.put("_id", UUID.randomUUID().toString());
        metric.put("timestamp", new Date());
        metric.put("investigation_id", investigation.id());
        metric.put("action", action);
        messages.bulkIndex(INDEX_NAME, List.of(metric));
    }
}
