/*
 * Holds the configuration stored in a Sigma rule's event definition as an immutable record keyed
 * by JSON property names, with type naming the processor kind. The Builder gathers the other
 * components, and build fills type with TYPE_NAME, so every config made through it is of the
 * sigma-v1 type. The sigma_rule_id property is the one the rule-id migration writes into stored
 * event definition configs.
 */
package org.zennoren.plugins.securityapp.sigma.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationConditions;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

/**
 * The config of a Sigma rule's event definition: the rule, where and how often it searches, and for a count
 * correlation the correlated rule, group-by fields, series and conditions.
 */
public record SigmaEventProcessorConfig(@JsonProperty("type") String type,
                                        @JsonProperty("sigma_rule_id") String sigmaRuleId,
                                        @Nullable @JsonProperty("sigma_rule_source_id") String sigmaRuleSourceId,
                                        @JsonProperty("streams") Set<String> streams,
                                        @JsonProperty("stream_categories") Set<String> streamCategories,
                                        @JsonProperty("search_within_ms") long searchWithinMs,
                                        @JsonProperty("execute_every_ms") long executeEveryMs,
                                        @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                                        @Nullable @JsonProperty("cron_expression") String cronExpression,
                                        @Nullable @JsonProperty("cron_timezone") String cronTimezone,
                                        @JsonProperty("filters") List<UsedSearchFilter> filters,
                                        @Nullable @JsonProperty("correlated_rule_id") String correlatedRuleId,
                                        @JsonProperty("group_by") List<String> groupBy,
                                        @Nullable @JsonProperty("conditions") AggregationConditions conditions,
                                        @JsonProperty("series") List<SeriesSpec> series) implements EventProcessorConfig {
    /**
     * Type name carried in the type component of every config the Builder builds.
     */
    public static final String TYPE_NAME = "sigma-v1";

    /**
     * Starts a builder with empty collections, zero intervals, cron off and no rule or correlation
     * set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unlike the rule builder, these setters keep a null as given, so a collection is empty only
     * when its setter is never called.
     */
    public static class Builder {
        /**
         * The rule-id migration stores the rule's database id here as a 24-character hex string.
         */
        private String sigmaRuleId;
        private String sigmaRuleSourceId;
        private Set<String> streams = Set.of();
        private Set<String> streamCategories = Set.of();
        private long searchWithinMs;
        private long executeEveryMs;
        private boolean useCronScheduling;
        private String cronExpression;
        private String cronTimezone;
        private List<UsedSearchFilter> filters = List.of();
        /**
         * Correlation components start unset: no correlated rule, no group-by fields, no
         * conditions and no series, as for a plain rule.
         */
        private String correlatedRuleId;
        private List<String> groupBy = List.of();
        private AggregationConditions conditions;
        private List<SeriesSpec> series = List.of();

        public Builder sigmaRuleId(String sigmaRuleId) {
            this.sigmaRuleId = sigmaRuleId;
            return this;
        }

        public Builder sigmaRuleSourceId(String sigmaRuleSourceId) {
            this.sigmaRuleSourceId = sigmaRuleSourceId;
            return this;
        }

        /**
         * The set is stored as given; passing null leaves streams null, not empty.
         */
        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder streamCategories(Set<String> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

        /**
         * Interval values are taken as given with no range check, so 0 stays 0.
         */
        public Builder searchWithinMs(long searchWithinMs) {
            this.searchWithinMs = searchWithinMs;
            return this;
        }

        public Builder executeEveryMs(long executeEveryMs) {
            this.executeEveryMs = executeEveryMs;
            return this;
        }

        /**
         * The cron flag, expression and timezone are kept independently; build checks no
         * combination of them.
         */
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

        public Builder correlatedRuleId(String correlatedRuleId) {
            this.correlatedRuleId = correlatedRuleId;
            return this;
        }

        public Builder groupBy(List<String> groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public Builder conditions(AggregationConditions conditions) {
            this.conditions = conditions;
            return this;
        }

        public Builder series(List<SeriesSpec> series) {
            this.series = series;
            return this;
        }

        /**
         * Nothing is validated: a missing sigmaRuleId or null conditions pass through, and type is
         * always TYPE_NAME, since the builder has no setter for it.
         */
        public SigmaEventProcessorConfig build() {
            return new SigmaEventProcessorConfig(TYPE_NAME, sigmaRuleId, sigmaRuleSourceId, streams, streamCategories,
                    searchWithinMs, executeEveryMs, useCronScheduling, cronExpression, cronTimezone, filters,
                    correlatedRuleId, groupBy, conditions, series);
        }
    }
}
