/*
 * Holds the settings of a Sigma correlation event processor as an immutable record, with Jackson
 * reading and writing each component under the snake_case name in its annotation. Callers fill the
 * nested builder with chained setters and then call build(). build() supplies the type itself, so
 * every config made through the builder carries TYPE_NAME. The record has no compact constructor,
 * so the defaults below apply only to configs made through the builder.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;

/**
 * The config of a temporal-ordered correlation's event definition: the event definitions it reads, in order, and
 * one rule per definition.
 */
public record SigmaCorrelationEventProcessorConfig(@JsonProperty("type") String type,
                                                   @JsonProperty("sigma_rule_id") String sigmaRuleId,
                                                   @Nullable @JsonProperty("sigma_rule_source_id") String sigmaRuleSourceId,
                                                   @JsonProperty("group_by") Set<String> groupBy,
                                                   @JsonProperty("search_within_ms") long searchWithinMs,
                                                   @JsonProperty("execute_every_ms") long executeEveryMs,
                                                   @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                                                   @Nullable @JsonProperty("cron_expression") String cronExpression,
                                                   @Nullable @JsonProperty("cron_timezone") String cronTimezone,
                                                   @JsonProperty("sources") List<CorrelationSource> sources,
                                                   @JsonProperty("rules") List<CorrelationRule> rules) implements EventProcessorConfig {
    /**
     * build() always writes this into the type component. The builder has no setter for type, so a
     * built config cannot carry any other value.
     */
    public static final String TYPE_NAME = "sigma-correlation-v1";

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter stores its value and returns the same builder for chaining. Calling a setter
     * again overwrites the earlier value.
     */
    public static class Builder {
        private String sigmaRuleId;
        private String sigmaRuleSourceId;
        /**
         * Defaults to an empty immutable set, so a config built without groupBy() has no group-by
         * fields rather than null. Passing null to the setter replaces that default with null.
         */
        private Set<String> groupBy = Set.of();
        /**
         * Zero unless set, as is executeEveryMs. Neither value is checked to be positive.
         */
        private long searchWithinMs;
        private long executeEveryMs;
        private boolean useCronScheduling;
        /**
         * Null unless set, as is cronTimezone. build() does not check either against
         * useCronScheduling.
         */
        private String cronExpression;
        private String cronTimezone;
        /**
         * Sources and rules default to empty immutable lists. build() does not check that the two
         * lists have the same length.
         */
        private List<CorrelationSource> sources = List.of();
        private List<CorrelationRule> rules = List.of();

        public Builder sigmaRuleId(String sigmaRuleId) {
            this.sigmaRuleId = sigmaRuleId;
            return this;
        }

        public Builder sigmaRuleSourceId(String sigmaRuleSourceId) {
            this.sigmaRuleSourceId = sigmaRuleSourceId;
            return this;
        }

        public Builder groupBy(Set<String> groupBy) {
            this.groupBy = groupBy;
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

        public Builder sources(List<CorrelationSource> sources) {
            this.sources = sources;
            return this;
        }

        public Builder rules(List<CorrelationRule> rules) {
            this.rules = rules;
            return this;
        }

        /**
         * Passes each collection by reference, as it was set. A caller that later changes a
         * mutable list or set it handed in also changes the built config.
         */
        public SigmaCorrelationEventProcessorConfig build() {
            return new SigmaCorrelationEventProcessorConfig(TYPE_NAME, sigmaRuleId, sigmaRuleSourceId, groupBy,
                    searchWithinMs, executeEveryMs, useCronScheduling, cronExpression, cronTimezone, sources, rules);
        }
    }
}
