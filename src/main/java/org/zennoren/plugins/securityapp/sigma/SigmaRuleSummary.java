/*
 * Turns a stored Sigma rule into a summary object that is sent as JSON. fromDto reads a
 * SigmaRuleDto and derives the display values: status and level in lower case, a query string for
 * detection rules, a replay flag for event-count and value-count correlation rules, a hunting flag
 * from the tags, and durations scaled to seconds, minutes or hours. It returns the builder rather
 * than a built object, so callers can add fields before build(). AutoValue generates the
 * implementation, and Builder.create() starts every builder with isHuntingQuery preset to false.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.rest.models.system.lookup.ScopedResponse;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoValue
public abstract class SigmaRuleSummary implements ScopedResponse {
    /**
     * Used only to report a failed query build in fromDto.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleSummary.class);

    /**
     * These JSON key constants are shared by the getters and the builder setters, so each key
     * stays the same in both directions.
     */
    public static final String FIELD_SEARCH_WITHIN = "search_within";
    public static final String FIELD_EXECUTE_EVERY = "execute_every";
    public static final String FIELD_SEARCH_WITHIN_UNIT = "search_within_unit";
    public static final String FIELD_EXECUTE_EVERY_UNIT = "execute_every_unit";
    public static final String FIELD_QUERY = "query";
    public static final String FIELD_IS_HUNTING_QUERY = "is_hunting_query";
    public static final String FIELD_USE_EVENT_DEFINITION_REPLAY = "use_event_definition_replay";

    /**
     * Each tag is compared to this in lower case, so it must stay lower case to match anything.
     */
    private static final String HUNTING_QUERY = "hunting.query";

    @JsonProperty("id")
    @Nullable
    public abstract String id();

    /**
     * fromDto puts "DEFAULT" here when the dto has no scope, so summaries built that way always
     * carry a scope.
     */
    @Nullable
    @JsonProperty("_scope")
    public abstract String scope();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("title")
    public abstract String title();

    /**
     * fromDto stores the lower-case level name, or "" when the rule has none.
     */
    @JsonProperty("level")
    public abstract String level();

    /**
     * Although nullable, fromDto always sets a string here, using "" for a missing status.
     */
    @JsonProperty("status")
    @Nullable
    public abstract String status();

    @Nullable
    @JsonProperty("last_run")
    public abstract DateTime lastRun();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    @JsonProperty("enabled")
    public abstract boolean enabled();

    @JsonProperty("source")
    public abstract String ruleSource();

    /**
     * On output the value passes through HTMLSanitizerConverter, so the JSON may differ from the
     * stored text.
     */
    @Nullable
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    @JsonProperty("remediation_steps")
    public abstract String remediationSteps();

    /**
     * The builder setters take any Set, and AutoValue copies it into this ImmutableSet.
     */
    @JsonProperty("streams")
    public abstract ImmutableSet<String> streams();

    @JsonProperty("stream_categories")
    public abstract ImmutableSet<String> streamCategories();

    /**
     * fromDto does not set this non-nullable property, so callers of fromDto must set it before
     * build().
     */
    @JsonProperty("notifications")
    public abstract ImmutableSet<String> notifications();

    /**
     * Counted in the unit named by searchWithinUnit, not in milliseconds.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN)
    public abstract long searchWithin();

    @JsonProperty(FIELD_EXECUTE_EVERY)
    public abstract long executeEvery();

    /**
     * Holds a TimeUnit name; fromDto only produces SECONDS, MINUTES or HOURS.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_UNIT)
    public abstract String searchWithinUnit();

    @JsonProperty(FIELD_EXECUTE_EVERY_UNIT)
    public abstract String executeEveryUnit();

    @JsonProperty("use_cron_scheduling")
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty("cron_expression")
    public abstract String cronExpression();

    @Nullable
    @JsonProperty("cron_timezone")
    public abstract String cronTimezone();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    @JsonProperty("event_definition_id")
    public abstract String eventDefinitionId();

    /**
     * Empty for correlation rules, and also when building the detection query failed.
     */
    @JsonProperty(FIELD_QUERY)
    public abstract String query();

    @JsonProperty(FIELD_IS_HUNTING_QUERY)
    public abstract boolean isHuntingQuery();

    @JsonProperty(FIELD_USE_EVENT_DEFINITION_REPLAY)
    public abstract boolean useEventDefinitionReplay();

    @Nullable
    @JsonProperty("event_procedure_id")
    public abstract String eventProcedureId();

    public static SigmaRuleSummary.Builder builder() {
        return SigmaRuleSummary.Builder.create();
    }

    public abstract SigmaRuleSummary.Builder toBuilder();

    /**
     * Both status and level may be null, and each becomes "" in the builder below.
     */
    public static SigmaRuleSummary.Builder fromDto(final SigmaRuleDto dto) {
        final Status status = dto.parsedRule().status();
        final Level level = dto.parsedRule().level();
        // These defaults hold unless a detection query is built or a qualifying correlation type
        // is found.
        String query = "";
        boolean useEventDefinitionReplay = false;
        try {
            if (dto.parsedRule() instanceof SigmaDetectionRule detectionRule) {
                query = SigmaQueryBuilder.createQueryString(detectionRule.detection());
            } else if (dto.parsedRule() instanceof SigmaCorrelationRule correlationRule) {
                // Only these two correlation types turn on replay; any other correlation type
                // keeps false.
                if (correlationRule.correlation().type() == CorrelationType.EVENT_COUNT ||
                        correlationRule.correlation().type() == CorrelationType.VALUE_COUNT) {
                    useEventDefinitionReplay = true;
                }
            }
        } catch (SigmaQueryCreationException e) {
            // The error is logged and building continues with the empty query, so a broken
            // detection still gives a summary.
            LOG.error("Unable to create query string for existing Sigma rule {}. This is an illegal state.", dto.title());
        }

        // Calling toLowerCase with Locale.ROOT keeps the mapping the same on any server locale.
        final SigmaRuleSummary.Builder builder = SigmaRuleSummary.builder()
                .id(dto.id())
                .scope(dto.scope() != null ? dto.scope() : "DEFAULT")
                .type(dto.parsedRule().type())
                .title(dto.title())
                .status(status != null ? status.toString().toLowerCase(Locale.ROOT) : "")
                .level(level != null ? level.toString().toLowerCase(Locale.ROOT) : "")
                .lastRun(dto.lastRun())
                .updatedAt(dto.updatedAt())
                .enabled(dto.enabled())
                .ruleSource(dto.ruleSource())
                .remediationSteps(dto.remediationSteps())
                .streams(dto.streams())
                .streamCategories(dto.streamCategories())
                .filters(dto.filters())
                .eventDefinitionId(dto.eventDefinitionId())
                .query(query)
                .useCronScheduling(dto.useCronScheduling())
                .cronExpression(dto.cronExpression())
                .cronTimezone(dto.cronTimezone())
                .useEventDefinitionReplay(useEventDefinitionReplay)
                .eventProcedureId(dto.eventProcedureId());

        // With null tags the flag keeps the false that create() presets.
        if (dto.parsedRule() != null && dto.parsedRule().tags() != null) {
            builder.isHuntingQuery(tagsContainHunting(dto.parsedRule().tags()));
        }

        // Done last because both durations and both units are derived together from the dto's
        // millisecond values.
        setDurationAndUnits(builder, dto);

        return builder;
    }

    /**
     * Null tags are skipped; a tag matches only if it equals the constant exactly, ignoring case,
     * so "Hunting.Query" matches but "hunting.query.extra" does not.
     */
    private static boolean tagsContainHunting(List<String> tags) {
        return tags.stream()
                .filter(Objects::nonNull)
                .anyMatch(tag -> tag.toLowerCase(Locale.ROOT).equals(HUNTING_QUERY));
    }

    /**
     * Each step uses integer division, so remainders are dropped. For example, 90,000 ms becomes
     * 90 s, which is at least 60, so it becomes 1 with unit MINUTES. 7,200,000 ms becomes 7200 s,
     * then 120 min, then 2 with unit HOURS. Anything below 1000 ms becomes 0 SECONDS.
     */
    private static void setDurationAndUnits(SigmaRuleSummary.Builder builder, SigmaRuleDto dto) {
        long searchWithin = dto.searchWithinMs() / 1000;
        long executeEvery = dto.executeEveryMs() / 1000;

        // From ms to seconds.
        if (searchWithin < 60) {
            builder.searchWithinUnit(TimeUnit.SECONDS.name());
        } else {
            // From seconds to minutes.
            searchWithin /= 60;
            if (searchWithin < 60) {
                builder.searchWithinUnit(TimeUnit.MINUTES.name());
            } else {
                // From minutes to hours.
                searchWithin /= 60;
                // Values stay in hours however large they are; 48 hours is reported as 48 HOURS.
                builder.searchWithinUnit(TimeUnit.HOURS.name());
            }
        }

        // From ms to seconds.
        if (executeEvery < 60) {
            builder.executeEveryUnit(TimeUnit.SECONDS.name());
        } else {
            // From seconds to minutes.
            executeEvery /= 60;
            if (executeEvery < 60) {
                builder.executeEveryUnit(TimeUnit.MINUTES.name());
            } else {
                // From minutes to hours.
                executeEvery /= 60;
                builder.executeEveryUnit(TimeUnit.HOURS.name());
            }
        }

        // Both numbers are set only after scaling, so each matches the unit chosen above.
        builder.searchWithin(searchWithin).executeEvery(executeEvery);
    }

    @AutoValue.Builder
    public static abstract class Builder {

        @JsonCreator
        public static SigmaRuleSummary.Builder create() {
            return new AutoValue_SigmaRuleSummary.Builder()
                    .isHuntingQuery(false);
        }

        /**
         * Through the mongojack annotations this setter binds the Mongo _id field, treated as an
         * ObjectId.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract SigmaRuleSummary.Builder id(final String id);

        @JsonProperty("_scope")
        public abstract SigmaRuleSummary.Builder scope(final String scope);

        @JsonProperty("type")
        public abstract SigmaRuleSummary.Builder type(final String type);

        @JsonProperty("title")
        public abstract SigmaRuleSummary.Builder title(final String title);

        @JsonProperty("level")
        public abstract SigmaRuleSummary.Builder level(final String level);

        @JsonProperty("status")
        public abstract SigmaRuleSummary.Builder status(final String status);

        @JsonProperty("updated_at")
        public abstract SigmaRuleSummary.Builder updatedAt(final DateTime updatedAt);

        @JsonProperty("source")
        public abstract SigmaRuleSummary.Builder ruleSource(final String ruleSource);

        @JsonProperty("enabled")
        public abstract SigmaRuleSummary.Builder enabled(final boolean enabled);

        @JsonProperty("remediation_steps")
        public abstract SigmaRuleSummary.Builder remediationSteps(final String remediationSteps);

        @JsonProperty("streams")
        public abstract SigmaRuleSummary.Builder streams(final Set<String> streams);

        @JsonProperty("stream_categories")
        public abstract SigmaRuleSummary.Builder streamCategories(final Set<String> streamCategories);

        @JsonProperty("notifications")
        public abstract SigmaRuleSummary.Builder notifications(final Set<String> notifications);

        @JsonProperty(FIELD_SEARCH_WITHIN)
        public abstract SigmaRuleSummary.Builder searchWithin(final long searchWithin);

        @JsonProperty(FIELD_SEARCH_WITHIN_UNIT)
        public abstract SigmaRuleSummary.Builder searchWithinUnit(final String searchWithinUnit);

        @JsonProperty("last_run")
        public abstract SigmaRuleSummary.Builder lastRun(final DateTime lastRun);

        @JsonProperty(FIELD_EXECUTE_EVERY)
        public abstract SigmaRuleSummary.Builder executeEvery(final long executeEvery);

        @JsonProperty(FIELD_EXECUTE_EVERY_UNIT)
        public abstract SigmaRuleSummary.Builder executeEveryUnit(final String executeEveryUnit);

        @JsonProperty("use_cron_scheduling")
        public abstract SigmaRuleSummary.Builder useCronScheduling(final boolean useCronScheduling);

        @JsonProperty("cron_expression")
        public abstract SigmaRuleSummary.Builder cronExpression(final String cronExpression);

        @JsonProperty("cron_timezone")
        public abstract SigmaRuleSummary.Builder cronTimezone(final String cronTimezone);

        @JsonProperty("filters")
        public abstract SigmaRuleSummary.Builder filters(final List<UsedSearchFilter> filters);

        /**
         * Marked as an ObjectId for mongojack, the same way id is.
         */
        @ObjectId
        @JsonProperty("event_definition_id")
        public abstract SigmaRuleSummary.Builder eventDefinitionId(final String eventDefinitionId);

        @JsonProperty(FIELD_QUERY)
        public abstract SigmaRuleSummary.Builder query(final String query);

        @JsonProperty(FIELD_IS_HUNTING_QUERY)
        public abstract SigmaRuleSummary.Builder isHuntingQuery(final boolean isHuntingQuery);

        @JsonProperty(FIELD_USE_EVENT_DEFINITION_REPLAY)
        public abstract SigmaRuleSummary.Builder useEventDefinitionReplay(final boolean useEventDefinitionReplay);

        @JsonProperty("event_procedure_id")
        public abstract SigmaRuleSummary.Builder eventProcedureId(final String eventProcedureId);

        /**
         * The generated build() throws if a required property is unset, for example notifications
         * after fromDto.
         */
        public abstract SigmaRuleSummary build();
    }
}
