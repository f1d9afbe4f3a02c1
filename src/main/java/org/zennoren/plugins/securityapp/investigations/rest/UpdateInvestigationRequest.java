/*
 * Request body for changing one investigation: name, priority, status, assignee and archived flag,
 * each nullable. Every field is boxed, archived included, so a field left out reads as null and
 * can be told apart from a given value.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The fields of an investigation to change; a missing one stays as it is.
 */
public record UpdateInvestigationRequest(@JsonProperty("name") @Nullable String name,
                                         @JsonProperty("priority") @Nullable Integer priority,
                                         @JsonProperty("status") @Nullable String status,
                                         @JsonProperty("assigned_to") @Nullable String assignedTo,
                                         @JsonProperty("archived") @Nullable Boolean archived) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private Integer priority;
        private String status;
        private String assignedTo;
        /**
         * A boxed Boolean, unlike the primitive archived flag of the responses, so an absent value
         * stays null rather than becoming false.
         */
        private Boolean archived;

        public Builder name(String name) {
            this.name = name;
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

        public Builder archived(Boolean archived) {
            this.archived = archived;
            return this;
        }

        /**
         * Fields that are never set pass as null, because build adds no defaults.
         */
        public UpdateInvestigationRequest build() {
            return new UpdateInvestigationRequest(name, priority, status, assignedTo, archived);
        }
    }
}
