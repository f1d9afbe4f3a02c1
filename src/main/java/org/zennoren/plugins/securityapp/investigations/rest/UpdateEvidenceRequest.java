/*
 * Request body naming the evidence of one investigation to add or remove: saved searches,
 * dashboards and events as strings, and logged messages as EvidenceLog. Each of the four lists may
 * be absent, and the request carries no add-or-remove flag of its own.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * Evidence to add to or remove from an investigation.
 */
public record UpdateEvidenceRequest(@JsonProperty("searches") @Nullable List<String> searches,
                                    @JsonProperty("dashboards") @Nullable List<String> dashboards,
                                    @JsonProperty("events") @Nullable List<String> events,
                                    @JsonProperty("logs") @Nullable List<EvidenceLog> logs) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Lists that are never set build as null rather than empty, so an absent list stays distinct
     * from an empty one.
     */
    public static class Builder {
        private List<String> searches;
        private List<String> dashboards;
        private List<String> events;
        private List<EvidenceLog> logs;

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
         * Passes the caller's lists as they are, without copying them.
         */
        public UpdateEvidenceRequest build() {
            return new UpdateEvidenceRequest(searches, dashboards, events, logs);
        }
    }
}
