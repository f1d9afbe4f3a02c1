/*
 * Turns stored Sigma rules into event definitions, either from scratch through create or by laying
 * a rule over an existing definition through createFromExisting. Both paths branch on the parsed
 * rule's type string. Detection rules get a SigmaEventProcessorConfig taken straight from the
 * rule's streams, filters and schedule. Correlation rules branch again on correlation type, into
 * an aggregation over one correlated rule or a temporal ordering over several. Correlated rules
 * are resolved through the Sigma rule service, and for temporal ordering their own event
 * definitions come from the event definition service, so those must already be saved. Validation
 * failures are reported as IllegalArgumentException with a message naming what is missing.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.zennoren.events.conditions.Expr;
import org.zennoren.events.conditions.Expression;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.aggregation.AggregationConditions;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Condition;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.shared.utilities.StringUtils;

/**
 * Injected with the two lookup services and holds no mutable state of its own.
 */
public class SigmaEventDefinitionDtoFactory {

    public static final String DEFAULT_DESCRIPTION = "Event definition for a Sigma rule.";

    /**
     * Used for MEDIUM, for a missing level and for any level resolvePriority does not name; the
     * scale there runs from 1 to 3.
     */
    public static final int DEFAULT_PRIORITY = 2;

    /**
     * Prepended to every generated title, so a rule titled Brute force becomes "Sigma: Brute
     * force".
     */
    public static final String SIGMA_TITLE_PREFIX = "Sigma: ";

    /**
     * Aggregation reference and series id for EVENT_COUNT correlations, used as is with no suffix.
     */
    private static final String COUNT_ = "count-";

    /**
     * Prefix of the reference and series id for VALUE_COUNT correlations; the condition field is
     * appended, so field user gives card-user.
     */
    private static final String CARDINALITY_ = "card-";

    /**
     * Looks up correlated rules by Sigma id or by name.
     */
    private final DBSigmaRuleService dbSigmaRuleService;

    /**
     * Loads the event definitions behind temporal-ordered correlated rules.
     */
    private final DBEventDefinitionService dbEventDefinitionService;

    @Inject
    public SigmaEventDefinitionDtoFactory(DBSigmaRuleService dbSigmaRuleService,
                                          DBEventDefinitionService dbEventDefinitionService) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbEventDefinitionService = dbEventDefinitionService;
    }

    /**
     * Wraps each notification id in a handler config; the list follows the set's iteration order,
     * and an empty set gives a definition with no notifications.
     */
    public EventDefinitionDto create(SigmaRuleDto ruleDto, Set<String> notifications) {
        final List<EventNotificationHandler.Config> notificationList = ImmutableList.copyOf(notifications.stream()
                .map(n -> EventNotificationHandler.Config.builder().notificationId(n).build())
                .toList());
        return create(ruleDto, notificationList);
    }

    public EventDefinitionDto create(SigmaRuleDto ruleDto, List<EventNotificationHandler.Config> notificationList) {
        // Dispatches on the parsed rule's type string; a null type makes the String switch throw
        // NullPointerException, and any other unknown value throws IllegalArgumentException.
        switch (ruleDto.parsedRule().type()) {
            case "detection" -> {
                return createForDetection(ruleDto, notificationList);
            }
            case "correlation" -> {
                return createForCorrelation(ruleDto, notificationList);
            }
            default ->
                    throw new IllegalArgumentException("Cannot create event definition for unknown Sigma rule type: " + ruleDto.parsedRule().type());
        }
    }

    public EventDefinitionDto createForCorrelation(SigmaRuleDto ruleDto, List<EventNotificationHandler.Config> notifications) {
        // The cast holds only if rules typed correlation are parsed as SigmaCorrelationRule;
        // otherwise it fails with ClassCastException before any validation runs.
        final SigmaCorrelationRule correlationRule = (SigmaCorrelationRule) ruleDto.parsedRule();
        final CorrelationType type = correlationRule.correlation().type();

        // Base fields shared with createCorrelationFromExisting; the config is filled in
        // afterwards by the type-specific helper, which mutates this builder.
        final EventDefinitionDto.Builder eventDefBuilder = EventDefinitionDto.builder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(StringUtils.f("%s%s", SIGMA_TITLE_PREFIX, ruleDto.parsedRule().title()))
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .eventProcedureId(ruleDto.eventProcedureId())
                .keySpec(ImmutableList.of());

        // Each branch either sets the config on the builder or throws, so the build below always
        // has a config from here.
        switch (type) {
            case EVENT_COUNT, VALUE_COUNT ->
                    addEventOrValueCountConfig(ruleDto, correlationRule, eventDefBuilder, type);
            case TEMPORAL_ORDERED -> addTemporalOrderedConfig(ruleDto, correlationRule, eventDefBuilder);
            default -> throw new IllegalArgumentException("Unsupported Sigma correlation type: " + type);
        }

        // New definitions start with zero grace period and zero backlog; the from-existing path
        // keeps whatever settings the old definition had.
        return eventDefBuilder.notificationSettings(EventNotificationSettings.builder()
                        .gracePeriodMs(0L)
                        .backlogSize(0L)
                        .build())
                .notifications(ImmutableList.copyOf(notifications))
                .build();
    }

    /**
     * Builds the aggregation config for a count correlation: one correlated rule, a non-empty
     * group-by, a condition with one or two bounds and, for VALUE_COUNT, a field whose distinct
     * values are counted.
     */
    private void addEventOrValueCountConfig(SigmaRuleDto ruleDto,
                                            SigmaCorrelationRule correlationRule,
                                            EventDefinitionDto.Builder builder,
                                            CorrelationType type) {
        // Only the first listed identifier is looked up and later entries are ignored; an empty
        // list, or an identifier that resolves to nothing, leaves null.
        final SigmaRuleDto correlatedRule = correlationRule.correlation().rules().stream()
                .findFirst()
                .map(dbSigmaRuleService::getByRuleIdOrName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .orElse(null);
        if (correlatedRule == null) {
            throw new IllegalArgumentException(type + " correlations can only have one correlated rule.");
        }

        final Set<String> groupByFields = correlationRule.correlation().groupBy();
        if (groupByFields == null || groupByFields.isEmpty()) {
            throw new IllegalArgumentException(type + " correlations must have at least one group-by field.");
        }

        final Condition condition = correlationRule.correlation().condition();
        if (condition == null) {
            throw new IllegalArgumentException("Correlation rules must have a condition.");
        }
        // A field made only of spaces is rejected the same as a missing one; EVENT_COUNT never
        // reads the field.
        if (type == CorrelationType.VALUE_COUNT && (condition.field() == null || condition.field().trim().isEmpty())) {
            throw new IllegalArgumentException(CorrelationType.VALUE_COUNT + " correlations must have a field included in the condition.");
        }

        // The same string serves as the series id and as the number reference in the condition,
        // which is how the condition finds the computed value.
        final String aggregationRef = type == CorrelationType.EVENT_COUNT
                ? COUNT_
                : CARDINALITY_ + condition.field();
        final List<SeriesSpec> series = type == CorrelationType.EVENT_COUNT
                ? List.of(Count.builder().id(aggregationRef).build())
                : List.of(Cardinality.builder().id(aggregationRef).field(condition.field()).build());

        // The correlation points at the rule's stored id, not the Sigma id or name used for the
        // lookup; the group-by set becomes a list in the set's iteration order.
        builder.config(sigmaConfigWithScheduling(ruleDto)
                .correlatedRuleId(correlatedRule.id())
                .groupBy(List.copyOf(groupByFields))
                .conditions(getAggregationConditions(condition, aggregationRef))
                .series(series)
                .build());
    }

    /**
     * Each bound that is present adds one comparison of the referenced series value against that
     * bound as a double. Example: lt 10 and gte 3 give And(Lesser(ref, 10), GreaterEqual(ref, 3)),
     * which means 3 <= value < 10.
     */
    private AggregationConditions getAggregationConditions(Condition condition, String reference) {
        final List<Expression<Boolean>> expressions = new ArrayList<>();
        if (condition.lt() != null) {
            expressions.add(Expr.Lesser.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.lt().doubleValue())));
        }
        if (condition.lte() != null) {
            expressions.add(Expr.LesserEqual.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.lte().doubleValue())));
        }
        if (condition.gt() != null) {
            expressions.add(Expr.Greater.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.gt().doubleValue())));
        }
        if (condition.gte() != null) {
            expressions.add(Expr.GreaterEqual.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.gte().doubleValue())));
        }
        if (condition.eq() != null) {
            expressions.add(Expr.Equal.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.eq().doubleValue())));
        }
        // No bounds, or three or more bounds, reach the else branch and throw.
        final Expression<Boolean> expression;
        if (expressions.size() == 1) {
            expression = expressions.get(0);
        } else if (expressions.size() == 2) {
            expression = Expr.And.create(expressions.get(0), expressions.get(1));
        } else {
            throw new IllegalArgumentException("Correlation rules can have at most 2 condition expressions.");
        }

        return AggregationConditions.builder().expression(expression).build();
    }

    /**
     * Builds a correlation config with one source and one rule for each correlated rule's event
     * definition, in the order the rules are listed.
     */
    private void addTemporalOrderedConfig(SigmaRuleDto ruleDto, SigmaCorrelationRule correlationRule, EventDefinitionDto.Builder builder) {
        final List<String> correlatedRuleIdentifiers = correlationRule.correlation().rules();
        final List<SigmaRuleDto> correlatedRules = correlatedRuleIdentifiers.stream()
                .map(dbSigmaRuleService::getByRuleIdOrName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        if (correlatedRuleIdentifiers.size() != correlatedRules.size()) {
            // determine which rules can't be found by id or name
            final Set<String> missingRules = correlatedRuleIdentifiers.stream()
                    .filter(identifier -> correlatedRules.stream()
                            .filter(rule -> {
                                // An identifier matches by the Sigma id, or, for detection rules
                                // only, by the rule name, as the lookup finds them. Correlation
                                // rules can be matched only by Sigma id.
                                if (!identifier.equals(rule.parsedRule().id())) {
                                    SigmaRule parsedRule = rule.parsedRule();
                                    if (!(parsedRule instanceof SigmaDetectionRule detectionRule)) {
                                        return false;
                                    } else if (!identifier.equals(detectionRule.name())) {
                                        return false;
                                    }
                                }
                                return true;
                            })
                            .findFirst()
                            .isEmpty())
                    .collect(Collectors.toSet());

            // The message lists the identifiers in set order, not in the order the rule gives
            // them.
            throw new IllegalArgumentException(StringUtils.f("Missing correlated rules [%s]", String.join(", ", missingRules)));
        }

        // Each correlated rule must already have a saved event definition under its
        // eventDefinitionId.
        final List<EventDefinitionDto> eventDefinitions = correlatedRules.stream()
                .map(dto -> dbEventDefinitionService.get(dto.eventDefinitionId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        if (eventDefinitions.size() != correlatedRules.size()) {
            // determine which event definitions of the correlated rules can't be found
            final Set<String> missingEventDefinitions = correlatedRules.stream()
                    .map(SigmaRuleDto::eventDefinitionId)
                    .filter(eventDefinitionId -> eventDefinitions.stream()
                            .map(EventDefinitionDto::id)
                            .filter(Objects::nonNull)
                            .filter(id -> id.equals(eventDefinitionId))
                            .findFirst().isEmpty())
                    .collect(Collectors.toSet());
            throw new IllegalArgumentException(StringUtils.f("Missing event definitions [%s]", String.join(", ", missingEventDefinitions)));
        }

        // Each source carries the definition's title, processor type and id.
        final List<CorrelationSource> correlationSources = eventDefinitions.stream()
                .map(eventDefinition -> CorrelationSource.create(
                        eventDefinition.title(),
                        eventDefinition.config().type(),
                        eventDefinition.id()))
                .toList();

        // Each rule gets a new random id on every call, so rebuilding the same Sigma rule yields
        // different rule ids; each rule asks for one event created by the matching definition.
        final List<CorrelationRule> correlationRules = eventDefinitions.stream()
                .map(eventDefinition -> CorrelationRule.builder()
                        .id(UUID.randomUUID().toString())
                        .eventCreatorEquals(eventDefinition.id())
                        .occurrence(1)
                        .build())
                .toList();

        // Unlike the count path, this config takes no streams or filters, only scheduling,
        // group-by and the sources and rules built above; group-by is passed without the checks
        // the count path makes.
        builder.config(SigmaCorrelationEventProcessorConfig.builder()
                .sigmaRuleId(ruleDto.id())
                .sigmaRuleSourceId(correlationRule.id())
                .groupBy(correlationRule.correlation().groupBy())
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .sources(correlationSources)
                .rules(correlationRules)
                .build()
        );
    }

    /**
     * Shared base config for count correlations, which the caller completes before build.
     * createForDetection and createDetectionFromExisting set the same fields inline, so a new
     * scheduling field must be added in all three places.
     */
    private SigmaEventProcessorConfig.Builder sigmaConfigWithScheduling(SigmaRuleDto ruleDto) {
        return SigmaEventProcessorConfig.builder()
                .sigmaRuleId(ruleDto.id())
                .sigmaRuleSourceId(ruleDto.parsedRule().id())
                .streams(ruleDto.streams())
                .streamCategories(ruleDto.streamCategories())
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .filters(ruleDto.filters());
    }

    /**
     * Detection rules map one to one onto a SigmaEventProcessorConfig; nothing is looked up, so
     * this path cannot fail on missing correlated rules.
     */
    public EventDefinitionDto createForDetection(SigmaRuleDto ruleDto, List<EventNotificationHandler.Config> notificationList) {
        return EventDefinitionDto.builder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(StringUtils.f("%s%s", SIGMA_TITLE_PREFIX, ruleDto.parsedRule().title()))
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .sigmaRuleSourceId(ruleDto.parsedRule().id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .filters(ruleDto.filters())
                        .build()
                )
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .keySpec(ImmutableList.of())
                .notificationSettings(EventNotificationSettings.builder()
                        .gracePeriodMs(0L)
                        .backlogSize(0L)
                        .build())
                .notifications(ImmutableList.copyOf(notificationList))
                .eventProcedureId(ruleDto.eventProcedureId())
                .build();
    }

    /**
     * Merges notifications, then rebuilds from the existing definition. With existing [a, b] and
     * requested {b, c}: retain false keeps b and adds c, giving [b, c]; retain true keeps a and b
     * and adds c, giving [a, b, c].
     */
    public EventDefinitionDto createFromExisting(SigmaRuleDto ruleDto,
                                                 EventDefinitionDto eventDefinitionDto,
                                                 Set<String> notifications,
                                                 boolean retainExistingNotifications) {
        // Kept configs stay whole, so their other settings survive; only ids that are not already
        // kept get fresh default configs below.
        final ArrayList<EventNotificationHandler.Config> notificationList = eventDefinitionDto.notifications()
                .stream()
                .filter(n -> retainExistingNotifications || notifications.contains(n.notificationId()))
                .collect(Collectors.toCollection(ArrayList::new));

        // add all the ones that are new
        notificationList.addAll(
                notifications.stream()
                        // find all the notification ids that are not present in the existing configs
                        .filter(rn -> notificationList.stream()
                                .filter(en -> en.notificationId().equals(rn))
                                .findFirst()
                                .isEmpty())
                        // then map to EventNotificationHandler config
                        .map(n -> EventNotificationHandler.Config.builder().notificationId(n).build())
                        .toList()
        );

        // Unlike create, an unknown type falls out of the switch to the throw below; a null type
        // still throws NullPointerException.
        switch (ruleDto.parsedRule().type()) {
            case "detection" -> {
                return createDetectionFromExisting(ruleDto, eventDefinitionDto, notificationList);
            }
            case "correlation" -> {
                return createCorrelationFromExisting(ruleDto, eventDefinitionDto, notificationList);
            }
        }
        throw new IllegalArgumentException("Cannot create event definition for unknown Sigma rule type: " +
                ruleDto.parsedRule().type());
    }

    /**
     * toBuilder keeps alert, key spec and notification settings from the existing definition; only
     * the fields derived from the rule are replaced.
     */
    private EventDefinitionDto createDetectionFromExisting(SigmaRuleDto ruleDto,
                                                           EventDefinitionDto eventDefinitionDto,
                                                           ArrayList<EventNotificationHandler.Config> notificationList) {
        return eventDefinitionDto.toBuilder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(StringUtils.f("%s%s", SIGMA_TITLE_PREFIX, ruleDto.parsedRule().title()))
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .sigmaRuleSourceId(ruleDto.parsedRule().id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .filters(ruleDto.filters())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .build()
                )
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .notifications(ImmutableList.copyOf(notificationList))
                .eventProcedureId(ruleDto.eventProcedureId())
                .build();
    }

    private EventDefinitionDto createCorrelationFromExisting(SigmaRuleDto ruleDto,
                                                             EventDefinitionDto eventDefinitionDto,
                                                             ArrayList<EventNotificationHandler.Config> notificationList) {
        final SigmaCorrelationRule correlationRule = (SigmaCorrelationRule) ruleDto.parsedRule();
        final CorrelationType type = correlationRule.correlation().type();

        // Alert and key spec are reset as in createForCorrelation, but the notification settings
        // stay as the existing definition had them.
        final EventDefinitionDto.Builder eventDefBuilder = eventDefinitionDto.toBuilder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(StringUtils.f("%s%s", SIGMA_TITLE_PREFIX, ruleDto.parsedRule().title()))
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .eventProcedureId(ruleDto.eventProcedureId())
                .keySpec(ImmutableList.of());

        switch (type) {
            case EVENT_COUNT, VALUE_COUNT ->
                    addEventOrValueCountConfig(ruleDto, correlationRule, eventDefBuilder, type);
            case TEMPORAL_ORDERED -> addTemporalOrderedConfig(ruleDto, correlationRule, eventDefBuilder);
            default -> throw new IllegalArgumentException("Unsupported Sigma correlation type: " + type);
        }

        return eventDefBuilder.notifications(ImmutableList.copyOf(notificationList))
                .build();
    }

    /**
     * Maps Sigma levels onto a 1 to 3 scale: INFORMATIONAL or LOW gives 1, MEDIUM gives 2, HIGH or
     * CRITICAL gives 3; null and unlisted levels fall back to 2.
     */
    int resolvePriority(Level level) {
        if (level == null) {
            return DEFAULT_PRIORITY;
        }
        return switch (level) {
            case INFORMATIONAL, LOW -> 1;
            case MEDIUM -> DEFAULT_PRIORITY;
            case HIGH, CRITICAL -> 3;
            default -> DEFAULT_PRIORITY;
        };
    }

    /**
     * Falls back to the default only when the parsed description is null.
     */
    private String resolveDescription(SigmaRuleDto ruleDto) {
        return MoreObjects.firstNonNull(ruleDto.parsedRule().description(), DEFAULT_DESCRIPTION);
    }
}
