/*
 * Holds one stored Sigma rule as an immutable record, written to and read from the collection by
 * its JSON property names, with the database id kept as an ObjectId and exposed as a string.
 * Instances are made through the Builder, which fills empty collections for missing ones and whose
 * build derives the title from the parsed rule. toBuilder copies a rule so one field can change
 * and the rest stay, as the reparse migration does with the parsed rule.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A stored Sigma rule: its source, the parsed rule, where and how often it searches, and its event definition.
 * The title is the parsed rule's, kept at the top level for searching and sorting.
 */
public record SigmaRuleDto(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                           @Nullable @JsonProperty("_scope") String scope,
                           @JsonProperty("title") String title,
                           @JsonProperty("parsed_rule") SigmaRule parsedRule,
                           @JsonProperty("rule_source") String ruleSource,
                           @Nullable @JsonProperty("remediation_steps") String remediationSteps,
                           @JsonProperty("streams") Set<String> streams,
                           @JsonProperty("stream_categories") Set<String> streamCategories,
                           @JsonProperty("search_within_ms") long searchWithinMs,
                           @JsonProperty("execute_every_ms") long executeEveryMs,
                           @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                           @Nullable @JsonProperty("cron_expression") String cronExpression,
                           @Nullable @JsonProperty("cron_timezone") String cronTimezone,
                           @JsonProperty("filters") List<UsedSearchFilter> filters,
                           @JsonProperty("notifications") List<String> notifications,
                           @Nullable @JsonProperty("event_definition_id") String eventDefinitionId,
                           @Nullable @JsonProperty("event_procedure_id") String eventProcedureId,
                           @JsonProperty("enabled") boolean enabled,
                           @Nullable @JsonProperty("created_at") DateTime createdAt,
                           @Nullable @JsonProperty("updated_at") DateTime updatedAt,
                           @Nullable @JsonProperty("last_run") DateTime lastRun) implements MongoEntity {

    // Starts an empty builder. A parsed rule must be set before build, or build fails on the title
    // lookup.
    public static Builder builder() {
        return new Builder();
    }

    // Copies every component except title, which build takes again from the parsed rule. The id is
    // copied too, so saving the result replaces the stored rule instead of inserting a new one.
    public Builder toBuilder() {
        return new Builder().id(id).scope(scope).parsedRule(parsedRule).ruleSource(ruleSource)
                .remediationSteps(remediationSteps).streams(streams).streamCategories(streamCategories)
                .searchWithinMs(searchWithinMs).executeEveryMs(executeEveryMs).useCronScheduling(useCronScheduling)
                .cronExpression(cronExpression).cronTimezone(cronTimezone).filters(filters).notifications(notifications)
                .eventDefinitionId(eventDefinitionId).eventProcedureId(eventProcedureId).enabled(enabled)
                .createdAt(createdAt).updatedAt(updatedAt).lastRun(lastRun);
    }

    // Collects the components one by one; numbers start at 0, booleans at false and nullable
    // fields at null.
    public static class Builder {
        private String id;
        private String scope;
        private SigmaRule parsedRule;
        private String ruleSource;
        private String remediationSteps;
        /**
         * Collections start empty, not null, so a rule built without them has empty collections.
         */
        private Set<String> streams = Set.of();
        private Set<String> streamCategories = Set.of();
        private long searchWithinMs;
        private long executeEveryMs;
        private boolean useCronScheduling;
        private String cronExpression;
        private String cronTimezone;
        private List<UsedSearchFilter> filters = List.of();
        private List<String> notifications = List.of();
        private String eventDefinitionId;
        private String eventProcedureId;
        private boolean enabled;
        private DateTime createdAt;
        private DateTime updatedAt;
        private DateTime lastRun;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Scope may stay null; the scope migrations act only on rules where it is a string.
         */
        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder parsedRule(SigmaRule parsedRule) {
            this.parsedRule = parsedRule;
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
            // Null is turned into an empty set, so streams is never null in a rule made by this
            // builder; a non-null set is kept as given, not copied.
            this.streams = streams == null ? Set.of() : streams;
            return this;
        }

        public Builder streamCategories(Set<String> streamCategories) {
            // Same null rule as streams.
            this.streamCategories = streamCategories == null ? Set.of() : streamCategories;
            return this;
        }

        /**
         * No range is checked, so 0 or negative values pass through to the built rule.
         */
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
            // Null filters, and null notifications below, become empty lists; a given list is kept
            // as is.
            this.filters = filters == null ? List.of() : filters;
            return this;
        }

        public Builder notifications(List<String> notifications) {
            this.notifications = notifications == null ? List.of() : notifications;
            return this;
        }

        /**
         * The builder accepts null here; DBSigmaRuleService.setEventDefinitionId can later set
         * this field on the stored document.
         */
        public Builder eventDefinitionId(String eventDefinitionId) {
            this.eventDefinitionId = eventDefinitionId;
            return this;
        }

        public Builder eventProcedureId(String eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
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

        public Builder lastRun(DateTime lastRun) {
            this.lastRun = lastRun;
            return this;
        }

        /**
         * title cannot be set: it is always parsedRule.title(). For example, a parsed rule titled
         * X gives a rule titled X, whatever the old title was. A null parsedRule throws
         * NullPointerException here.
         */
        public SigmaRuleDto build() {
            return new SigmaRuleDto(id, scope, parsedRule.title(), parsedRule, ruleSource, remediationSteps, streams,
                    streamCategories, searchWithinMs, executeEveryMs, useCronScheduling, cronExpression, cronTimezone,
                    filters, notifications, eventDefinitionId, eventProcedureId, enabled, createdAt, updatedAt, lastRun);
        }
    }
}
