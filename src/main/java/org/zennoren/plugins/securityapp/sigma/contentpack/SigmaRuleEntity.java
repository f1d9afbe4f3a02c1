package org.zennoren.plugins.securityapp.sigma.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A Sigma rule as a content pack holds it.
 */
public record SigmaRuleEntity(@JsonProperty("scope") ValueReference scope,
                              @JsonProperty("rule_source") ValueReference ruleSource,
                              @Nullable @JsonProperty("remediation_steps") ValueReference remediationSteps,
                              @JsonProperty("streams") Set<ValueReference> streams,
                              @JsonProperty("stream_categories") Set<ValueReference> streamCategories,
                              @JsonProperty("search_within_ms") ValueReference searchWithinMs,
                              @JsonProperty("execute_every_ms") ValueReference executeEveryMs,
                              @JsonProperty("use_cron_scheduling") ValueReference useCronScheduling,
                              @JsonProperty("cron_expression") Optional<ValueReference> cronExpression,
                              @JsonProperty("cron_timezone") Optional<ValueReference> cronTimezone,
                              @JsonProperty("notifications") List<ValueReference> notifications,
                              @JsonProperty("filters") List<UsedSearchFilter> filters,
                              @Nullable @JsonProperty("event_procedure_id") ValueReference eventProcedureId) {
}
