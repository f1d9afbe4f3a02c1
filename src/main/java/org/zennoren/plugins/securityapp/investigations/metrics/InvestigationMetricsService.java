/*
 * Writes investigation metric documents through the security app's metrics indexer. One-off
 * actions are checked against the list of recorded metric names that the database keeps for each
 * investigation, and an action already on that list is skipped. A status change is written each
 * time the old and new status differ. Every document holds the action's values together with
 * investigation_id and the action name.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Writes investigation metrics into the investigations metrics stream's index: each action once per investigation,
 * and each change of status.
 */
public class InvestigationMetricsService {
    private final DBInvestigationService dbInvestigationService;
    private final SecurityAppMetricsIndexer metricsIndexer;

    @Inject
    public InvestigationMetricsService(DBInvestigationService dbInvestigationService, SecurityAppMetricsIndexer metricsIndexer) {
        this.dbInvestigationService = dbInvestigationService;
        this.metricsIndexer = metricsIndexer;
    }

    /** The action's name also joins the investigation's recorded metrics in place, so that a later save keeps it. */
    public void recordMetric(Investigation investigation, Set<? extends InvestigationMetricAction> actions) {
        for (InvestigationMetricAction action : actions) {
            // The flag stored in the database decides, not the investigation's in-memory set. The
            // metric is written first and flagged only afterwards, so if the index call throws,
            // the action stays unflagged and a later call tries it again.
            if (!dbInvestigationService.isMetricRecorded(investigation.id(), action.name())) {
                write(investigation, action.name(), action.values());
                dbInvestigationService.addMetricRecorded(investigation.id(), action.name());
                // Adds to the passed set in place, so the set must be mutable; the HashSet that
                // Investigation supplies by default is.
                investigation.recordedMetrics().add(action.name());
            }
        }
    }

    public void recordActionMetricForStatusChange(Investigation oldInvestigation, Investigation newInvestigation) {
        // Objects.equals counts two null statuses as equal, so no metric is written for them. A
        // change from null to a value does count as a change.
        if (!Objects.equals(oldInvestigation.status(), newInvestigation.status())) {
            final Map<String, Object> values = new HashMap<>();
            // Uses a HashMap rather than Map.of, because either status may be null and Map.of
            // rejects null values.
            values.put("previous_status", oldInvestigation.status());
            values.put("status", newInvestigation.status());
            write(newInvestigation, "status_change", values);
        }
    }

    private void write(Investigation investigation, String action, Map<String, Object> values) {
        // Copies the values so the action's own map, which may be an immutable Map.of, is never
        // modified. The investigation_id and action entries overwrite any entries of the same name
        // in the values.
        final Map<String, Object> metric = new HashMap<>(values);
        metric.put("investigation_id", investigation.id());
        metric.put("action", action);
        metricsIndexer.index(metric);
    }
}
