/*
 * Request body for adding one set of evidence to several investigations at once, named by
 * investigation_ids. The evidence is saved searches, dashboards and events given as strings, and
 * logged messages given as EvidenceLog. Each evidence list may be absent. The builder fills the
 * same five fields for callers that make the request in code.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * Evidence to add to several investigations.
 */
public record BulkAddEvidenceRequest(@JsonProperty("investigation_ids") List<String> investigationIds,
                                     @JsonProperty("searches") @Nullable List<String> searches,
                                     @JsonProperty("dashboards") @Nullable List<String> dashboards,
                                     @JsonProperty("events") @Nullable List<String> events,
                                     @JsonProperty("logs") @Nullable List<EvidenceLog> logs) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts null. build neither copies the lists nor fills absent ones, so the record
     * holds the caller's own list objects.
     */
    public static class Builder {
        private List<String> investigationIds;
        private List<String> searches;
        private List<String> dashboards;
        private List<String> events;
        private List<EvidenceLog> logs;

        public Builder investigationIds(List<String> investigationIds) {
            this.investigationIds = investigationIds;
            return this;
        }

        public Builder searches(List<String> searches) {
            this.searches = searches;
            return this;
        }

        public Builder dashboards(List<String> dashboards) {
            this.dashboards = dashboards;
            return this;
        }

        public Builder events(List<String> events) {
            this.events = events;
            return this;
        }

        public Builder logs(List<EvidenceLog> logs) {
            this.logs = logs;
            return this;
        }

        /**
         * investigationIds is not checked, so a builder that never sets it yields a null list.
         */
        public BulkAddEvidenceRequest build() {
            return new BulkAddEvidenceRequest(investigationIds, searches, dashboards, events, logs);
        }
    }
}
