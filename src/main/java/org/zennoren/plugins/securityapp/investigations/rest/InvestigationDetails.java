/*
 * Response body for one investigation in full. It carries the investigation's own fields and
 * timestamps together with its resolved evidence: saved searches and dashboards as ViewDetails,
 * events as EventDto and logged messages as EvidenceLog. It also carries its notes as NoteDetails,
 * the linked assets as AssetResponse, and an optional summary with the time that summary was last
 * updated. The builder collects the sixteen values one by one, and build passes them to the record
 * in declaration order.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * An investigation with its evidence, notes and assets resolved.
 */
public record InvestigationDetails(@JsonProperty("id") String id,
                                   @JsonProperty("archived") boolean archived,
                                   @JsonProperty("name") String name,
                                   @JsonProperty("priority") @Nullable Integer priority,
                                   @JsonProperty("status") @Nullable String status,
                                   @JsonProperty("assigned_to") @Nullable String assignedTo,
                                   @JsonProperty("created_at") DateTime createdAt,
                                   @JsonProperty("updated_at") DateTime updatedAt,
                                   @JsonProperty("searches") List<ViewDetails> searches,
                                   @JsonProperty("dashboards") List<ViewDetails> dashboards,
                                   @JsonProperty("events") List<EventDto> events,
                                   @JsonProperty("logs") Set<EvidenceLog> logs,
                                   @JsonProperty("notes") List<NoteDetails> notes,
                                   @JsonProperty("associated_assets") List<AssetResponse> associatedAssets,
                                   @JsonProperty("summary") @Nullable String summary,
                                   @JsonProperty("summary_updated_at") @Nullable DateTime summaryUpdatedAt) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        /**
         * A primitive, so a builder that never sets archived yields false rather than null.
         */
        private boolean archived;
        private String name;
        private Integer priority;
        private String status;
        private String assignedTo;
        private DateTime createdAt;
        private DateTime updatedAt;
        /**
         * The evidence lists, notes and assets are kept as the caller's own objects. One left
         * unset builds as null rather than as an empty list.
         */
        private List<ViewDetails> searches;
        private List<ViewDetails> dashboards;
        private List<EventDto> events;
        /**
         * A Set, unlike the other evidence fields, so whether repeated log entries collapse
         * depends on how EvidenceLog defines equality.
         */
        private Set<EvidenceLog> logs;
        private List<NoteDetails> notes;
        private List<AssetResponse> associatedAssets;
        /**
         * summary and summaryUpdatedAt are set separately. Nothing here keeps them in step, so one
         * may be null while the other is not.
         */
        private String summary;
        private DateTime summaryUpdatedAt;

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

        public Builder searches(List<ViewDetails> searches) {
            this.searches = searches;
            return this;
        }

        public Builder dashboards(List<ViewDetails> dashboards) {
            this.dashboards = dashboards;
            return this;
        }

        public Builder events(List<EventDto> events) {
            this.events = events;
            return this;
        }

        public Builder logs(Set<EvidenceLog> logs) {
            this.logs = logs;
            return this;
        }

        public Builder notes(List<NoteDetails> notes) {
            this.notes = notes;
            return this;
        }

        public Builder associatedAssets(List<AssetResponse> associatedAssets) {
            this.associatedAssets = associatedAssets;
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

        /**
         * Arguments follow the record's component order. searches and dashboards are both List of
         * ViewDetails, and createdAt and updatedAt are both DateTime, so swapping either pair
         * still compiles. A new component must therefore go in at the same position here.
         */
        public InvestigationDetails build() {
            return new InvestigationDetails(id, archived, name, priority, status, assignedTo, createdAt, updatedAt, searches, dashboards, events, logs, notes, associatedAssets, summary, summaryUpdatedAt);
        }
    }
}
