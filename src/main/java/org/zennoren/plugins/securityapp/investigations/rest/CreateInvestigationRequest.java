/*
 * Request body for a new investigation: a name plus an optional first note, priority, status and
 * assignee. Only name lacks @Nullable, so the other four may be left out of the JSON. The builder,
 * reached through builder() or Builder.create(), sets the same fields for callers in code.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * A new investigation.
 */
public record CreateInvestigationRequest(@JsonProperty("name") String name,
                                         @JsonProperty("note") @Nullable String note,
                                         @JsonProperty("priority") @Nullable Integer priority,
                                         @JsonProperty("status") @Nullable String status,
                                         @JsonProperty("assigned_to") @Nullable String assignedTo) {
    /**
     * Same as Builder.create(); both return a fresh builder with every field null.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public static class Builder {
        private String name;
        private String note;
        private Integer priority;
        private String status;
        private String assignedTo;

        public static Builder create() {
            return new Builder();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder assignedTo(String assignedTo) {
            this.assignedTo = assignedTo;
            return this;
        }

        /**
         * Unset fields, name included, pass as null, because nothing is checked here.
         */
        public CreateInvestigationRequest build() {
            return new CreateInvestigationRequest(name, note, priority, status, assignedTo);
        }
    }
}
