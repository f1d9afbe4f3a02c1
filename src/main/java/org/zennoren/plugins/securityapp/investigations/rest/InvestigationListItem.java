/*
 * Response shape for one row of an investigation list. It has the same core fields as the detail
 * view, but its evidence is reduced to an EvidenceCounts of four numbers instead of the resolved
 * items. The builder sets the nine values one by one, and build passes them to the record in
 * declaration order.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * An investigation as lists show it.
 */
public record InvestigationListItem(@JsonProperty("id") String id,
                                    @JsonProperty("archived") boolean archived,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("priority") @Nullable Integer priority,
                                    @JsonProperty("status") @Nullable String status,
                                    @JsonProperty("assigned_to") @Nullable String assignedTo,
                                    @JsonProperty("created_at") DateTime createdAt,
                                    @JsonProperty("updated_at") DateTime updatedAt,
                                    @JsonProperty("evidence_counts") EvidenceCounts evidenceCounts) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        /**
         * A primitive, so a builder that never sets archived yields false.
         */
        private boolean archived;
        private String name;
        private Integer priority;
        private String status;
        private String assignedTo;
        private DateTime createdAt;
        private DateTime updatedAt;
        /**
         * Left null unless set; nothing here substitutes zero counts.
         */
        private EvidenceCounts evidenceCounts;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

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

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder evidenceCounts(EvidenceCounts evidenceCounts) {
            this.evidenceCounts = evidenceCounts;
            return this;
        }

        /**
         * name, status and assignedTo are all String, and createdAt and updatedAt are both
         * DateTime. Only the argument order keeps them apart, so it must match the record's
         * components.
         */
        public InvestigationListItem build() {
            return new InvestigationListItem(id, archived, name, priority, status, assignedTo, createdAt, updatedAt, evidenceCounts);
        }
    }
}
