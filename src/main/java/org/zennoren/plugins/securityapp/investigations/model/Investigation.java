/*
 * Models an investigation as stored in MongoDB: the id maps to the ObjectId key and the other
 * fields map to snake_case names. A builder creates investigations and, through toBuilder, copies
 * them. The compact constructor gives recordedMetrics a mutable empty HashSet when it is null, and
 * InvestigationMetricsService relies on that when it adds metric names in place. Because
 * collections are not copied, calling toBuilder().status("closed").build() gives a new record
 * whose events set is the very set of the original, so an event added through one shows up in
 * both.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An investigation as stored. Its sets and note list are changed in place by their callers, and the builder and
 * toBuilder hand on the same instances.
 */
public record Investigation(@Id @ObjectId @Nullable String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("archived") boolean archived,
                            @JsonProperty("priority") @Nullable Integer priority,
                            @JsonProperty("status") @Nullable String status,
                            @JsonProperty("assigned_to") @Nullable String assignedTo,
                            @JsonProperty("created_at") DateTime createdAt,
                            @JsonProperty("updated_at") DateTime updatedAt,
                            @JsonProperty("searches") Set<String> searches,
                            @JsonProperty("dashboards") Set<String> dashboards,
                            @JsonProperty("events") Set<String> events,
                            @JsonProperty("logs") Set<EvidenceLog> logs,
                            @JsonProperty("notes") List<Note> notes,
                            @JsonProperty("summary") @Nullable String summary,
                            @JsonProperty("summary_updated_at") @Nullable DateTime summaryUpdatedAt,
                            @JsonProperty("recorded_metrics") Set<String> recordedMetrics) {
    public Investigation {
        // Only recordedMetrics gets a default. A null searches, dashboards, events, logs or notes
        // stays null. A HashSet is used rather than Set.of() so that recordMetric can add names to
        // it.
        recordedMetrics = recordedMetrics == null ? new HashSet<>() : recordedMetrics;
    }
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every component into a new builder, so changing one field and rebuilding leaves all
     * other fields as they were. Collection components are shared by the old and the new record
     * rather than duplicated.
     */
    public Builder toBuilder() {
        return builder()
                .id(id)
                .name(name)
                .archived(archived)
                .priority(priority)
                .status(status)
                .assignedTo(assignedTo)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .searches(searches)
                .dashboards(dashboards)
                .events(events)
                .logs(logs)
                .notes(notes)
                .summary(summary)
                .summaryUpdatedAt(summaryUpdatedAt)
                .recordedMetrics(recordedMetrics);
    }

    public static class Builder {
        private String id;
        private String name;
        /**
         * Defaults to false, so an investigation built without archived() is not archived.
         */
        private boolean archived;
        private Integer priority;
        private String status;
        private String assignedTo;
        private DateTime createdAt;
        private DateTime updatedAt;
        private Set<String> searches;
        private Set<String> dashboards;
        private Set<String> events;
        private Set<EvidenceLog> logs;
        private List<Note> notes;
        private String summary;
        private DateTime summaryUpdatedAt;
        /**
         * Starts as a new HashSet, so a builder that never sets recordedMetrics still builds with
         * a mutable set. An explicit null is replaced by the compact constructor.
         */
        private Set<String> recordedMetrics = new HashSet<>();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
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

        public Builder searches(Set<String> searches) {
            this.searches = searches;
            return this;
        }

        public Builder dashboards(Set<String> dashboards) {
            this.dashboards = dashboards;
            return this;
        }

        public Builder events(Set<String> events) {
            this.events = events;
            return this;
        }

        public Builder logs(Set<EvidenceLog> logs) {
            this.logs = logs;
            return this;
        }

        public Builder notes(List<Note> notes) {
            this.notes = notes;
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder summaryUpdatedAt(DateTime summaryUpdatedAt) {
            this.summaryUpdatedAt = summaryUpdatedAt;
            return this;
        }

        public Builder recordedMetrics(Set<String> recordedMetrics) {
            this.recordedMetrics = recordedMetrics;
            return this;
        }

        /**
         * The arguments follow the component order. Adding a component means updating this call,
         * toBuilder and the builder's fields together.
         */
        public Investigation build() {
            return new Investigation(id, name, archived, priority, status, assignedTo, createdAt, updatedAt, searches, dashboards, events, logs, notes, summary, summaryUpdatedAt, recordedMetrics);
        }
    }
}
