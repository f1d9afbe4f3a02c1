/*
 * Carries a Sigma rule's text together with the settings of the event definition made from it,
 * both in requests and in answers, under snake_case JSON names. Every instance passes through the
 * compact constructor, which replaces null collections with empty immutable ones. Readers of
 * streams, streamCategories, notifications and filters therefore need no null checks. Every other
 * reference component keeps null when it is given null.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A Sigma rule as a client sends it for creation or update, and as it is answered.
 */
public record RuleRequestResponse(@Nullable @JsonProperty("id") String id,
                                  @JsonProperty("rule_source") String ruleSource,
                                  @Nullable @JsonProperty("remediation_steps") String remediationSteps,
                                  @JsonProperty("streams") Set<String> streams,
                                  @JsonProperty("stream_categories") Set<String> streamCategories,
                                  @JsonProperty("notifications") Set<String> notifications,
                                  @JsonProperty("search_within_ms") long searchWithinMs,
                                  @JsonProperty("execute_every_ms") long executeEveryMs,
                                  @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                                  @Nullable @JsonProperty("cron_expression") String cronExpression,
                                  @Nullable @JsonProperty("cron_timezone") String cronTimezone,
                                  @JsonProperty("filters") List<UsedSearchFilter> filters,
                                  @Nullable @JsonProperty("event_procedure_id") String eventProcedureId) {
    /**
     * Only the four collections get defaults. id, ruleSource and the other text components may
     * still be null, and ruleSource is not checked here.
     */
    public RuleRequestResponse {
        // Example: a request with no 'streams' field, or a builder whose streams() was never
        // called, ends up with an empty set rather than null.
        streams = streams == null ? Set.of() : streams;
        streamCategories = streamCategories == null ? Set.of() : streamCategories;
        notifications = notifications == null ? Set.of() : notifications;
        filters = filters == null ? List.of() : filters;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The collection fields start as null and rely on the compact constructor for their empty
     * defaults. Numbers start at zero and useCronScheduling at false.
     */
    public static class Builder {
        private String id;
        private String ruleSource;
        private String remediationSteps;
        private Set<String> streams;
        private Set<String> streamCategories;
        private Set<String> notifications;
        private long searchWithinMs;
        private long executeEveryMs;
        private boolean useCronScheduling;
        private String cronExpression;
        private String cronTimezone;
        private List<UsedSearchFilter> filters;
        private String eventProcedureId;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ruleSource(String ruleSource) {
            this.ruleSource = ruleSource;
            return this;
        }

        public Builder remediationSteps(String remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder streamCategories(Set<String> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

        public Builder notifications(Set<String> notifications) {
            this.notifications = notifications;
            return this;
        }

        public Builder searchWithinMs(long searchWithinMs) {
            this.searchWithinMs = searchWithinMs;
            return this;
        }

        public Builder executeEveryMs(long executeEveryMs) {
            this.executeEveryMs = executeEveryMs;
            return this;
        }

        public Builder useCronScheduling(boolean useCronScheduling) {
            this.useCronScheduling = useCronScheduling;
            return this;
        }

        public Builder cronExpression(String cronExpression) {
            this.cronExpression = cronExpression;
            return this;
        }

        public Builder cronTimezone(String cronTimezone) {
            this.cronTimezone = cronTimezone;
            return this;
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public Builder eventProcedureId(String eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        /**
         * Goes through the canonical constructor, so the null-to-empty replacement applies to
         * built instances too. Non-null collections are kept by reference.
         */
        public RuleRequestResponse build() {
            return new RuleRequestResponse(id, ruleSource, remediationSteps, streams, streamCategories, notifications,
                    searchWithinMs, executeEveryMs, useCronScheduling, cronExpression, cronTimezone, filters, eventProcedureId);
        }
    }
}
