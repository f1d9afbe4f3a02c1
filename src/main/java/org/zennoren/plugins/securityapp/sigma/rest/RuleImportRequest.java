package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * Rule files stored in GridFS, each with the configuration its rule is created with.
 */
public record RuleImportRequest(@JsonProperty("rules") List<RuleConfiguration> rules) {
    /**
     * One rule file, by its GridFS file id, and its rule's configuration.
     */
    public record RuleConfiguration(@JsonProperty("id") String id,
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
    }
}
