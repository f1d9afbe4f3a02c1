package org.zennoren.plugins.securityapp.events;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsFilterBuilder;
import org.zennoren.events.search.EventsHistogramResult;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.metrics.CloseAction;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.model.TacticNameAdjustment;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptionsRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventSummary;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsSearchRequest;
import org.zennoren.plugins.securityapp.events.rest.ThreatChainResponseService;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreUtils;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.exceptions.MissingStreamPermissionException;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityEventService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);

    /**
     * Entries must stay lowercase, because validateSort lowercases the input before looking it up.
     */
    private static final Set<String> ALLOWED_SORT_COLUMNS = ImmutableSet.of("alert", "key", "scores.normalized_risk", "timestamp");

    /**
     * Resolves to NOT event_definition_type: "system-notifications-v1". It is added to every
     * indexer query so system notifications never show up as security events.
     */
    static final String NOT_SYSTEM_EVENTS_QUERY = StringUtils.f("NOT %s: \"%s\"",
            "event_definition_type", "system-notifications-v1");

    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationService investigationService;
    private final SecurityEventCloseHandler closeHandler;
    private final EventDefinitionAggregator eventDefinitionAggregator;
    private final ThreatChainResponseService threatResponseService;
    private final MitreStatusService mitreStatusService;
    private final SecurityEventsTechniquesHistogramAdapter securityEventsAdapter;
    private final IndexLookup indexLookup;
    private final TacticNameAdjustment tacticNameAdjustment;
    private final SecurityAppPermissionsService permissionsService;

    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService, SecurityEventMetricsService metricsService, EventsSearchService eventsSearchService,
                                UserService userService, TeamsService teamsService, InvestigationService investigationService,
                                SecurityEventCloseHandler closeHandler, EventDefinitionAggregator eventDefinitionAggregator,
                                ThreatChainResponseService threatResponseService, MitreStatusService mitreStatusService,
                                SecurityEventsTechniquesHistogramAdapter securityEventsAdapter, IndexLookup indexLookup,
                                TacticNameAdjustment tacticNameAdjustment, SecurityAppPermissionsService permissionsService) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.investigationService = investigationService;
        this.closeHandler = closeHandler;
        this.eventDefinitionAggregator = eventDefinitionAggregator;
        this.threatResponseService = threatResponseService;
        this.mitreStatusService = mitreStatusService;
        this.securityEventsAdapter = securityEventsAdapter;
        this.indexLookup = indexLookup;
        this.tacticNameAdjustment = tacticNameAdjustment;
        this.permissionsService = permissionsService;
    }

    /**
     * A DB record is preferred. Otherwise the indexed event is wrapped but not saved.
     * IllegalArgumentException is thrown when neither store has the id.
     */
    public SecurityEvent getSecurityEvent(final String eventId, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.orElseGet(() -> eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .map(SecurityEvent::create)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find security event with eventId '%s'.", eventId))));
    }

    public SecurityEventResponse getSecurityEventResponse(final String eventId, Subject subject) {
        final SecurityEvent event = getSecurityEvent(eventId, subject);
        final Set<InvestigationListItem> associatedInvestigations = investigationService.getInvestigationsForEvent(eventId);
        return SecurityEventResponse.create(event, threatResponseService.partOfDetectionChain(event.event()), associatedInvestigations);
    }

    public PaginatedResponse<SecurityEventSummary> findPaginated(SecurityEventsSearchRequest request, Subject subject, SearchUser searchUser) {
        SecurityEventsFilter filters = request.filter();
        String query = request.query();
        TimeRange timerange = request.timerange();
        int page = request.page();
        int perPage = request.perPage();
        String sort = request.sortBy();
        DateTimeZone timeZone = request.timezone();
        SortOrder order = request.sortDirection();
        // An absent alerts filter means alerts and plain events are both included.
        EventsSearchFilter.Alerts alerts = request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts();
        final Strategy strategy = strategy(filters);

        final String mongoFilters = toMongoFilters(filters);

        // The MongoDB path adds the filter terms after the user query with a space, which means
        // AND. A blank query uses the filters alone.
        if (strategy.equals(Strategy.MONGO)) {
            String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query) ? mongoFilters : query + " " + mongoFilters;
            return findPaginatedMongo(mongoQuery, timerange, page, perPage, sort, order, timeZone, searchUser);
        } else {
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(applyNonSystemEventsQuery(query));
            // Sorting by risk score needs a numeric unmapped type, because documents lacking the
            // field would otherwise not sort as numbers.
            if (sort.equals("scores.normalized_risk")) {
                // sort().missing is not working correctly on text fields, so we need also a mapping on the query
                paramBuilder.sortUnmappedType("double");
            }
            try {
                final EventsSearchParameters params = paramBuilder.build();
                return strategy.equals(Strategy.BOTH)
                        ? findPaginatedWithNewFilter(params, mongoFilters, timeZone.getID(), subject, filters.status())
                        : findPaginated(params, "", timeZone.getID(), subject);
            } catch (IllegalArgumentException e) {
                // A builder or search rejecting the parameters with IllegalArgumentException turns
                // into HTTP 400, carrying the root cause message.
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    public EventsHistogramResult histogram(SecurityEventsSearchRequest request, Subject subject, ZoneId timezone) {
        SecurityEventsFilter filters = request.filter();
        String query = request.query();
        TimeRange timerange = request.timerange();
        int page = request.page();
        int perPage = request.perPage();
        String sort = request.sortBy();
        DateTimeZone timeZone = request.timezone();
        SortOrder order = request.sortDirection();
        EventsSearchFilter.Alerts alerts = request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts();
        final Strategy strategy = strategy(filters);

        final String mongoFilters = toMongoFilters(filters);

        if (strategy.equals(Strategy.MONGO)) {
            String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query) ? mongoFilters : query + " " + mongoFilters;
            return histogramMongo(mongoQuery, timerange, timeZone);
        } else {
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(applyNonSystemEventsQuery(query));
            if (sort.equals("scores.normalized_risk")) {
                // sort().missing is not working correctly on text fields, so we need also a mapping on the query
                paramBuilder.sortUnmappedType("double");
            }
            try {
                final EventsSearchParameters params = paramBuilder.build();
                return strategy.equals(Strategy.BOTH)
                        ? histogramWithNewFilter(params, filters.status(), subject, timezone)
                        : eventsSearchService.histogram(params, subject, timezone);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    private record InterimBucket(DateTime time, Boolean alert, Long count) {
    }

    private EventsHistogramResult histogramMongo(String mongoQuery, TimeRange timerange, DateTimeZone timeZone) {
        final List<DBSecurityEventService.EventsHistogramBucket> results = dbEventService.histogram(
                mongoQuery, timerange, timeZone
        );

        // Each DB bucket yields two entries at the same time, one with its alert count and one
        // with its event count. They are then split by the boolean.
        final Map<Boolean, List<InterimBucket>> groupedResults = results.stream()
                .flatMap(result -> Stream.of(
                        new InterimBucket(result._id(), true, result.alerts()),
                        new InterimBucket(result._id(), false, result.events())
                ))
                .collect(Collectors.groupingBy(InterimBucket::alert));


        // getOrDefault covers an empty DB result, which yields empty bucket lists instead of null.
        final List<EventsHistogramResult.Bucket> alerts = groupedResults.getOrDefault(true, List.of()).stream()
                .map(result -> new EventsHistogramResult.Bucket(toZonedDateTime(result.time()), result.count()))
                .toList();

        final List<EventsHistogramResult.Bucket> events = groupedResults.getOrDefault(false, List.of()).stream()
                .map(result -> new EventsHistogramResult.Bucket(toZonedDateTime(result.time()), result.count()))
                .toList();

        // EventsBuckets takes the plain events first and the alerts second.
        return new EventsHistogramResult(new EventsHistogramResult.EventsBuckets(
                events, alerts
        ));
    }

    /**
     * The bucket keeps its own zone, not the server default, so the instant and the offset both
     * survive the Joda to java.time conversion.
     */
    private ZonedDateTime toZonedDateTime(DateTime dateTime) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime.getMillis()), ZoneId.of(dateTime.getZone().getID()));
    }

    /**
     * Same exclusion approach as findPaginatedWithNewFilter, applied to the histogram. The zone id
     * is passed on as its string id for the DB lookup.
     */
    private EventsHistogramResult histogramWithNewFilter(EventsSearchParameters parameters, Set<SecurityEvent.Status> filteredStatus, Subject subject, ZoneId timeZone) {
        // For specific status and owner attributes, only mongo DB provides correct results. New attributes have to be stored in mongo DB at 'finding-time', basic
        // attributes can be searched in opensearch.
        // Situation:  Event A is OPEN, but already present in MongoDB
        // If only status results are requested (no risk score, no owner filter), opensearch is used. Since the current event
        // document in opensearch contains only status as the EventDB provides, no event matches this criterion. If an event doesn't match, it can't be found
        // with nested dis_max query like this. This results in an empty response, no matter if the dis_max query would be configured as 'must' or 'should'.

        // Solution steps:
        // 1. Determine ids matching the negative filter (status != OPEN)
        // 2. Retrieve events, excluding the ids matching the negative filter
        //    -> this returns all events, even events without any document in mongo DB as default status is open
        final Set<String> excludedIds = excludedEventIds(filteredStatus, parameters.timerange(), timeZone.getId());
        // The indexer search starts from the caller's parameters and leaves out every id found
        // above, so NEW events still come back whether or not they have a DB document.
        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        return eventsSearchService.histogram(searchParams, subject, timeZone);
    }

    public record HistogramTactic(String id, String tactic, long count) {
    }

    public List<HistogramTactic> tacticsHistogram(int page, int perPage, TimeRange timerange, EventsSearchFilter.Alerts alerts,
                                                  String query, SecurityEventsFilter filters, String sort, SortOrder order,
                                                  String timeZone, Subject subject) {
        final List<HistogramResult> results = retrieveHistogramResults(page, perPage, timerange, alerts, query,
                filters, sort, order, timeZone, subject);

        // The "Other" bucket is kept alongside real tactics. Entries with the same id are summed,
        // so (TA0001, 3) and (TA0001, 4) become (TA0001, 7), keeping the first name. The grouping
        // is a hash map, so the output order does not follow the input.
        return results.stream()
                .filter(result -> result.id().equals("Other") ||
                        MitreUtils.getMitreType(result.id()).equals(MitreUtils.MitreType.TACTIC))
                .map(result -> {
                    final String tacticName = mitreStatusService.lookupNameForId(result.id());
                    return new HistogramTactic(result.id(), tacticName, result.count());
                })
                .collect(Collectors.groupingBy(
                        HistogramTactic::id,
                        Collectors.reducing((result1, result2) ->
                                new HistogramTactic(result1.id(), result1.tactic(), result1.count() + result2.count())
                        ))
                )
                .entrySet().stream()
                .flatMap(entry -> entry.getValue().stream())
                .toList();
    }

    public record HistogramTechnique(String id, String technique, long count) {
    }

    public List<HistogramTechnique> techniquesHistogram(int page, int perPage, TimeRange timerange, EventsSearchFilter.Alerts alerts,
                                                        String query, SecurityEventsFilter filters, String sort, SortOrder order,
                                                        String timeZone, Subject subject) {
        final List<HistogramResult> results = retrieveHistogramResults(page, perPage, timerange, alerts, query,
                filters, sort, order, timeZone, subject);

        // Every id that is not a tactic is kept, and duplicates are not merged here, unlike
        // tacticsHistogram.
        return results.stream()
                .filter(result -> !MitreUtils.getMitreType(result.id()).equals(MitreUtils.MitreType.TACTIC))
                .map(result -> {
                    final String techniqueName = mitreStatusService.lookupNameForId(result.id());
                    return new HistogramTechnique(result.id(), techniqueName, result.count());
                })
                .toList();
    }

    private enum Strategy {
        MONGO, BOTH, INDEXER;
    }

    /**
     * Owner filters, or any status other than NEW, can only be answered from MongoDB. A filter
     * that asks for NEW needs both stores, because events never touched have no DB document. With
     * no status and no owner filter, the indexer alone is used.
     */
    private Strategy strategy(SecurityEventsFilter filters) {
        // Security events indexer document is created upon any new event.
        // If we did MongoDB lookup for MITRE categories only, we wouldn't be able to retrieve data
        // reaching back in history over the retention period.
        if (hasMongoFilters(filters)) {
            return Strategy.MONGO;
        } else {
            // If status 'open' is searched for, the query has to be done both in MongoDB and security events indexers
            // to not miss any relevant data. Otherwise historic data can be lost.
            if (filters.status().contains(SecurityEvent.Status.NEW)) {
                return Strategy.BOTH;
            } else {
                return Strategy.INDEXER;
            }
        }
    }

    private List<HistogramResult> retrieveHistogramResults(int page, int perPage, TimeRange timerange, EventsSearchFilter.Alerts alerts,
                                                           String query, SecurityEventsFilter filters, String sort, SortOrder order,
                                                           String timeZone, Subject subject) {
        final String mongoFilters = toMongoFilters(filters);
        final Strategy strategy = strategy(filters);
        if (strategy.equals(Strategy.MONGO)) {
            final String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query) ? mongoFilters : query + " " + mongoFilters;
            return categoryHistogramMongo(mongoQuery, timerange, DateTimeZone.forID(timeZone));
        } else {
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(timerange)
                    .filter(buildEventsSearchFilter(filters, alerts))
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order))
                    .query(applyNonSystemEventsQuery(query));
            if (sort.equals("scores.normalized_risk")) {
                // sort().missing is not working correctly on text fields, so we need also a mapping on the query
                paramBuilder.sortUnmappedType("double");
            }

            try {
                return strategy.equals(Strategy.BOTH)
                        ? categoryHistogramWithNewFilter(paramBuilder.build(), mongoFilters, timeZone, subject, filters.status())
                        : categoryHistogramIndexer(paramBuilder.build(), timeZone, subject);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * Tactic ids are swapped for their stored names. Then every entry gets the "attack." prefix
     * and is lowercased. For example, a tactic stored as "Initial Access" becomes
     * attack.initial_access, and a technique id T1059 becomes attack.t1059. Duplicates collapse in
     * the set.
     */
    private Set<String> buildMitreCategories(Set<String> mitreCategories) {
        // For tactics, the stored names are used and adjusted to snake case.
        return mitreCategories.stream()
                .map(category -> MitreUtils.getMitreType(category).equals(MitreUtils.MitreType.TACTIC)
                        ? storedTacticName(category)
                        : category)
                .map(category -> "attack." + category)
                .map(category -> category.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    private EventsSearchFilter buildEventsSearchFilter(SecurityEventsFilter filters, EventsSearchFilter.Alerts alerts) {
        return EventsSearchFilter.builder()
                .priority(filters.priority())
                .eventDefinitions(filters.eventDefinitions())
                .alerts(alerts)
                .extraFilters(buildExtraFilters(filters))
                .build();
    }

    /**
     * The keys are fixed and distinct, so ImmutableMap.Builder.build does not meet a duplicate
     * key. An empty set is still put in for empty MITRE or asset filters.
     */
    private Map<String, Set<String>> buildExtraFilters(SecurityEventsFilter filters) {
        final Set<String> mitreCategories = buildMitreCategories(filters.mitreCategories());
        final ImmutableMap.Builder<String, Set<String>> extraFilters = ImmutableMap.<String, Set<String>>builder()
                .put("fields.sigma_rule_tag_*", mitreCategories)
                .put("associated_assets", filters.associatedAssets());
        // The indexer gets a lower bound. A risk score of 70 becomes ">=70". The MongoDB filter
        // uses the bare value instead.
        filters.riskScore().ifPresent(riskScore -> extraFilters.put("scores.normalized_risk", Set.of(">=" + riskScore)));
        return extraFilters.build();
    }

    /**
     * Every whitespace character becomes an underscore, one for one. So two adjacent spaces give
     * two underscores.
     */
    private String storedTacticName(String category) {
        String tacticName = mitreStatusService.lookupNameForId(category);
        return tacticName.replaceAll("\\s", "_").toLowerCase(Locale.ROOT);
    }

    /**
     * Terms are joined with single spaces and applied with AND. Example: owner {u1} and priority
     * {2} give "owner:u1 priority:2". Alerts INCLUDE adds an empty term, so it adds only an extra
     * blank. An all-empty filter yields an empty string.
     */
    private String toMongoFilters(SecurityEventsFilter filter) {
        // All Mongo filters are run with AND setting.
        return concatStreams(
                filter.owner().stream().map(owner -> "owner:" + owner),
                filter.status().stream().map(status -> "status:" + status),
                filter.eventDefinitions().stream().map(eventDefinition -> "event_definition_id:" + eventDefinition),
                filter.priority().stream().map(prio -> "priority:" + prio),
                filter.alerts().map(alert -> switch (alert) {
                    case EXCLUDE -> "alert:false";
                    case ONLY -> "alert:true";
                    case INCLUDE -> "";
                }).stream(),
                buildMitreCategories(filter.mitreCategories())
                        .stream().map(mitreCategory -> "mitre_category:" + mitreCategory),
                filter.associatedAssets().stream().map(asset -> "associated_assets:" + asset),
                filter.riskScore().stream().map(riskScore -> "scores.normalized_risk:" + riskScore)
        ).collect(Collectors.joining(" "));
    }

    @SuppressWarnings("unchecked")
    private <T> Stream<T> concatStreams(Stream<T>... streams) {
        // Reducing with Stream.concat keeps the argument order, so terms appear in the order the
        // streams are passed.
        return Arrays.stream(streams).reduce(Stream.empty(), Stream::concat);
    }

    /**
     * True when an owner is given or when at least one requested status is not NEW. A status set
     * of only NEW, or an empty one, returns false.
     */
    private boolean hasMongoFilters(SecurityEventsFilter filters) {
        return (!filters.status().isEmpty() && filters.status().stream().anyMatch(status -> !status.equals(SecurityEvent.Status.NEW)))
                || !filters.owner().isEmpty();
    }

    /**
     * Anything other than ASCENDING, null included, sorts descending.
     */
    private static EventsSearchParameters.SortDirection parseOrder(SortOrder order) {
        return order == SortOrder.ASCENDING ? EventsSearchParameters.SortDirection.ASC : EventsSearchParameters.SortDirection.DESC;
    }

    /**
     * The check lowercases the input, and all allowed names are lowercase, so matching ignores
     * case but the caller's casing is passed on. Null or unknown columns fall back to "timestamp".
     */
    private static String validateSort(String sort) {
        if (sort == null || !ALLOWED_SORT_COLUMNS.contains(sort.toLowerCase(Locale.ENGLISH))) {
            return "timestamp";
        }

        return sort;
    }

    /**
     * Blank or null parts are dropped before joining. For example, "  " gives NOT
     * event_definition_type: "system-notifications-v1". "foo" gives foo AND NOT
     * event_definition_type: "system-notifications-v1".
     */
    static String applyNonSystemEventsQuery(String query) {
        return Stream.of(query, SecurityEventService.NOT_SYSTEM_EVENTS_QUERY)
                .map(org.apache.commons.lang3.StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));
    }

    private PaginatedResponse<SecurityEventSummary> findPaginated(EventsSearchParameters parameters,
                                                                  String mongoFilters,
                                                                  String timeZone,
                                                                  Subject subject) {
        Set<String> eventIds = null;
        boolean mongoFiltersSupplied = org.apache.commons.lang3.StringUtils.isNotBlank(mongoFilters);

        // A non-blank filter is resolved to DB event ids first. An empty id set ends the request
        // with an empty page, with no indexer query.
        if (mongoFiltersSupplied) {
            LOG.debug("Security Event search field provided. Applying prefilter...");
            eventIds = dbEventService.getFilteredEventIdList(mongoFilters, parameters.timerange(), DateTimeZone.forID(timeZone));
            // Returning early here skips the indexer search when the prefilter leaves nothing to
            // look up.
            if (eventIds.isEmpty()) {
                return emptyResponse();
            }
        }

        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, eventIds);
        EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    public List<HistogramResult> categoryHistogramIndexer(EventsSearchParameters parameters, String timeZone, Subject subject) {
        Map<String, Long> result = fromIndexer(parameters, Set.of(), subject);
        return toResult(result);
    }

    private Map<String, Long> fromIndexer(EventsSearchParameters parameters, Set<String> excludedEventIds, Subject subject) {
        String filter = buildFilter(parameters);
        // The histogram is restricted to these two fixed stream ids. Only indices holding them
        // within the time range are queried.
        ImmutableSet<String> eventStreams = ImmutableSet.of("000000000000000000000002", "000000000000000000000003");
        Set<String> indices = indexLookup.indexNamesForStreamsInTimeRange(eventStreams, parameters.timerange());
        // Raw bucket keys are passed through tacticNameAdjustment so they match the names used by
        // the MongoDB histogram.
        EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedEventIds);
        return securityEventsAdapter
                .techniquesHistogram(indices, eventStreams, filter, searchParams, subject)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> tacticNameAdjustment.apply(entry.getKey()), Map.Entry::getValue));
    }

    private String buildFilter(EventsSearchParameters parameters) {
        return new EventsFilterBuilder(parameters).build();
    }

    private List<HistogramResult> toResult(Map<String, Long> result) {
        return result.entrySet().stream()
                .map(entry -> new HistogramResult(entry.getKey(), entry.getValue()))
                .toList();
    }

    public PaginatedResponse<SecurityEventSummary> findPaginatedMongo(String searchQuery, TimeRange timeRange, int page, int perPage, String sortField, SortOrder order, DateTimeZone queryTimeZone, SearchUser searchUser) {
        // Results are limited to the streams the search user can load, so MongoDB records on other
        // streams are not returned.
        Set<String> allowedStreams = searchUser.streams().loadAllStreams();
        final PaginatedList<SecurityEvent> paginatedList = dbEventService.findPaginatedWithStreams(searchQuery, timeRange, page, perPage, sortField, order, queryTimeZone, allowedStreams);
        return PaginatedResponse.create("security_events", threatResponseService.createPaginated(paginatedList));
    }

    public record HistogramResult(String id, Long count) {
    }

    public List<HistogramResult> categoryHistogramMongo(String searchQuery, TimeRange timeRange, DateTimeZone queryTimeZone) {
        return dbEventService.categoryHistogram(searchQuery, timeRange, queryTimeZone)
                .stream()
                .map(histogram -> new HistogramResult(histogram.id(), histogram.count()))
                .toList();
    }

    public PaginatedResponse<SecurityEventSummary> findPaginatedWithNewFilter(EventsSearchParameters parameters,
                                                                              String mongoFilters,
                                                                              String timeZone,
                                                                              Subject subject,
                                                                              Collection<SecurityEvent.Status> filteredStatus) {
        // For specific status and owner attributes, only mongo DB provides correct results. New attributes have to be stored in mongo DB at 'finding-time', basic
        // attributes can be searched in opensearch.
        // Situation:  Event A is OPEN, but already present in MongoDB
        // If only status results are requested (no risk score, no owner filter), opensearch is used. Since the current event
        // document in opensearch contains only status as the EventDB provides, no event matches this criterion. If an event doesn't match, it can't be found
        // with nested dis_max query like this. This results in an empty response, no matter if the dis_max query would be configured as 'must' or 'should'.

        // Solution steps:
        // 1. Determine ids matching the negative filter (status != OPEN)
        // 2. Retrieve events, excluding the ids matching the negative filter
        //    -> this returns all events, even events without any document in mongo DB as default status is open
        final Set<String> excludedIds = excludedEventIds(filteredStatus, parameters.timerange(), timeZone);
        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * Returns the DB ids of events whose status is not one of the requested ones. With
     * filteredStatus {NEW}, every other constant (INVESTIGATING, CLOSED, FALSE_POSITIVE, ...) is
     * joined into status:'INVESTIGATING,CLOSED,FALSE_POSITIVE'. Events without a DB document are
     * never in this set, so an indexer search that excludes these ids still returns them as NEW.
     */
    private Set<String> excludedEventIds(Collection<SecurityEvent.Status> filteredStatus, TimeRange timeRange, String timeZone) {
        List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values())
                .filter(s -> !filteredStatus.contains(s))
                .toList();
        String statusFilter = "status:'" +
                excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";
        return dbEventService.getFilteredEventIdList(statusFilter, timeRange, DateTimeZone.forID(timeZone));
    }

    public List<HistogramResult> categoryHistogramWithNewFilter(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject, Collection<SecurityEvent.Status> filteredStatus) {
        // For status and owner attributes, only mongo DB provides correct results. New attributes have to be stored in mongo DB at 'finding-time', basic
        // attributes can be searched in opensearch.
        // Situation:  Event A is OPEN, but already present in MongoDB
        // If only status results are requested (no risk score, no owner filter), opensearch is used. Since the current event
        // document in opensearch contains only status as the EventDB provides, no event matches this criterion. If an event doesn't match, it can't be found
        // with nested dis_max query like this. This results in an empty response, no matter if the dis_max query would be configured as 'must' or 'should'.

        // Solution steps:
        // 1. Determine ids matching the negative filter (status != OPEN)
        // 2. Retrieve events, excluding the ids matching the negative filter
        //    -> this returns all events, even events without any document in mongo DB as default status is open
        org.apache.commons.lang3.StringUtils.isNotBlank(mongoFilters);
        List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values())
                .filter(s -> !filteredStatus.contains(s))
                .toList();
        String statusFilter = "status:'" +
                excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";
        Set<String> excludedIds = dbEventService.getFilteredEventIdList(statusFilter, parameters.timerange(), DateTimeZone.forID(timeZone));
        Map<String, Long> result = fromIndexer(parameters, excludedIds, subject);
        return toResult(result);
    }

    private PaginatedResponse<SecurityEventSummary> buildPaginatedResponse(List<EventDto> indexedEvents, int page, int perPage, long totalEvents) {
        // Retrieve all corresponding SecurityEvent docs from the database for enrichment
        Set<String> indexedEventIds = indexedEvents.stream()
                .map(EventDto::id)
                .collect(Collectors.toSet());

        // DB documents take precedence. Indexed events without one are wrapped on the fly, with
        // the default status and no owner, and are not saved.
        Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);

        // Combine SecurityEvent docs with indexed EventDto entries (to cover for events not having been updated/created yet in DB)
        List<SecurityEvent> combinedEvents = indexedEvents.stream().map(dto -> Optional
                .ofNullable(securityEvents.get(dto.id()))
                .orElse(SecurityEvent.create(dto)))
                .collect(Collectors.toList());

        // The page size comes from the events actually returned, while the total comes from the
        // indexer hit count. Order follows the indexer results.
        PaginatedList<SecurityEvent> paginatedList = new PaginatedList<>(
                combinedEvents,
                Math.toIntExact(combinedEvents.size()),
                page,
                perPage,
                totalEvents
        );

        return PaginatedResponse.create("security_events", threatResponseService.createPaginated(paginatedList));
    }

    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        return create(request, request.eventId(), subject);
    }

    /**
     * The event must exist in the indexer and be visible to the subject. Otherwise nothing is
     * saved and IllegalArgumentException is thrown.
     */
    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {
        SecurityEvent.Builder builder = SecurityEvent.builder();
        EventDto event = eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Unable to find event with ID '%s'.", eventId)));

        builder.eventId(eventId)
                .event(event)
                .status(request.status())
                .notes(request.notes())
                .owner(request.owner());
        setInitialDateFields(builder, request);

        SecurityEvent createdEvent = dbEventService.save(builder.build());
        // The open metric is recorded on every creation, whatever the initial status, and uses the
        // original event timestamp.
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent, event.eventTimestamp())));
        return createdEvent;
    }

    /**
     * Creates or updates an existing event record.
     * <p>
     * This method ensures the database only ever contains a single record per event, ensuring the current state of events is in-sync.
     * The eventId is used as the unique identifier when upserting records
     *
     * @param eventId the ID of the event.
     * @param request The incoming request entity representing the updated event.
     * @return The created or modified entity.
     */
    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject, SearchUser searchUser) {
        // The owner is checked first, so a request naming an unknown owner stores nothing. Getting
        // or creating comes next, so a missing event is saved with the requested status and dates.
        // The status check below then compares against that stored state.
        validateOwner(request);
        SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        SecurityEvent existingEvent = upsert.securityEvent();

        // Validate the request after get/create, in case status can't be set to INVESTIGATING
        validateRequest(request, existingEvent);

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Return object with updated closedAt timestamp
        SecurityEvent updatedEvent = existingEvent;
        // A record just created with the requested status has no status change here, so its dates
        // stay the ones from setInitialDateFields.
        if (updatedEvent.status() != request.status()) {
            updatedEvent = setStatusChangeTime(request, existingEvent, now);
        }

        updatedEvent = updatedEvent.toBuilder()
                .status(request.status())
                .owner(request.owner())
                .notes(request.notes())
                .build();
        if (!existingEvent.status().name().equals(request.status().name())) {
            metricsService.recordTimeFirstResponse(existingEvent);
        }
        // The same 'now' is used for the status-change dates and for updatedAt, so both carry one
        // identical instant.
        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);

        final boolean isNew = upsert.upserted();
        final boolean isNewOrStatusChanged = !Objects.equals(existingEvent.status(), updatedEvent.status()) || isNew;
        // The close metric and the close handler run only on a transition into CLOSED or
        // FALSE_POSITIVE, or when the record was created in that state. Re-saving an already
        // closed event does not repeat them.
        if (isNewOrStatusChanged && List.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).contains(updatedEvent.status())) {
            // upsert, because we can have closed an event that hasn't existed yet
            metricsService.recordMetric(updatedEvent, Set.of(new CloseAction(updatedEvent)));
            closeHandler.handleClose(updatedEvent, searchUser);
        }
        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    public void setOwners(Collection<String> eventIds, String owner, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.owner(owner));
    }

    public void setStatus(Collection<String> eventIds, SecurityEvent.Status status, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.status(status));
    }

    public void addNotes(Collection<String> eventIds, String notes, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.addNotes(notes));
    }

    /**
     * Each event is loaded or created and checked before any update, so one invalid request stops
     * the batch before any status, owner or notes change is written. The builder is seeded with
     * the current notes, status and owner, so fields the function does not touch keep their
     * values. Duplicate ids in eventIds make Collectors.toMap throw IllegalStateException.
     */
    public void bulkUpdate(Collection<String> eventIds, Subject subject, SearchUser searchUser, Function<UpdateSecurityEventRequest.Builder, UpdateSecurityEventRequest.Builder> updateFunction) {
        // Do the validation upfront so we don't leave the database in a partially updated state
        Map<String, UpdateSecurityEventRequest> requests = eventIds.stream()
                .collect(Collectors.toMap(eventId -> eventId, eventId -> {
                    SecurityEventUpsert event = getOrCreateDefault(eventId, subject);
                    UpdateSecurityEventRequest request = updateFunction.apply(UpdateSecurityEventRequest.builder()
                                    .notes(event.securityEvent().notes())
                                    .status(event.securityEvent().status())
                                    .owner(event.securityEvent().owner()))
                            .build();

                    validateRequest(request, event.securityEvent());
                    validateOwner(request);
                    return request;
                }));

        // Updates run one at a time. A failure here leaves the earlier events updated.
        requests.forEach((key, value) -> upsertSecurityEvent(key, value, subject, searchUser));
    }

    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }

    /**
     * The upserted flag is true only when no DB record existed and one was created from the
     * indexed event. create throws IllegalArgumentException if the indexer cannot find the id
     * either.
     */
    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent.map(securityEvent ->
                        new SecurityEventUpsert(securityEvent, false))
                .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }

    /**
     * A status that has left NEW can never go back to NEW or to null. Example: CLOSED with a
     * requested NEW or null throws.
     */
    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        if (event.status() != null && !event.status().equals(SecurityEvent.Status.NEW) &&
                (request.status() == null || request.status().equals(SecurityEvent.Status.NEW))) {
            throw new IllegalArgumentException(StringUtils.f("Cannot reset a '%s' event status to '%s'", event.status(), request.status()));
        }
    }

    /**
     * A non-null owner must resolve to an existing user or team. A null owner skips that check.
     */
    private void validateOwner(UpdateSecurityEventRequest request) {
        if (request.owner() != null && userService.loadById(request.owner()) == null && teamsService.get(request.owner()).isEmpty()) {
            throw new IllegalArgumentException(StringUtils.f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
        }
    }

    // Fill in the opening/closing dates for the event. The closing date is left blank to indicate the event is still open.
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now) {
        // Transitions: from NEW or null to INVESTIGATING sets openedAt. From NEW to any other
        // non-NEW status sets only closedAt. From INVESTIGATING to CLOSED or FALSE_POSITIVE sets
        // closedAt. From CLOSED or FALSE_POSITIVE back to INVESTIGATING clears closedAt. A move
        // between CLOSED and FALSE_POSITIVE keeps the first closedAt.
        if (request.status() == null) {
            // Ignore a null request status
            return event;
        }

        SecurityEvent.Builder builder = event.toBuilder();
        if (event.status() == null || event.status().equals(SecurityEvent.Status.NEW)) {
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.openedAt(now);
            } else if (!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        } else if (event.status().equals(SecurityEvent.Status.INVESTIGATING)) {
            if (request.status().equals(SecurityEvent.Status.CLOSED) ||
                    request.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                builder.closedAt(now);
            }
        } else if (event.status().equals(SecurityEvent.Status.CLOSED) ||
                event.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
            if (request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                // Reset the closed date when reopening an event
                builder.closedAt(null);
            }
        }

        return builder.build();
    }

    // Set the relevant open/closed dates based on the initial event status
    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        // The request status must not be null here, because a switch on a null enum throws
        // NullPointerException. NEW and INVESTIGATING both count as opened at creation. The closed
        // statuses get only closedAt, with no openedAt.
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        builder.updatedAt(now);
        switch (request.status()) {
            case NEW:
            case INVESTIGATING:
                builder.openedAt(now);
                break;
            case FALSE_POSITIVE:
            case CLOSED:
                builder.closedAt(now);
                break;
            default:
                break;
        }
    }

    /**
     * Page, per-page, count and total are all zero, in the same "security_events" envelope as
     * other responses.
     */
    private static PaginatedResponse<SecurityEventSummary> emptyResponse() {
        final List<SecurityEventSummary> empty = Collections.emptyList();
        return PaginatedResponse.create("security_events", new PaginatedList<>(empty, 0, 0, 0, 0L));
    }

    /**
     * The "event_definition_id" field is taken out before the DB lookup. Its values come from the
     * indexer aggregation instead.
     */
    public SecurityEventFilterOptions filterOptions(SecurityEventFilterOptionsRequest request, SearchUser searchUser) {
        List<String> fields = request.fields();
        boolean eventDefinitionIdsRequested = fields.remove("event_definition_id");
        SecurityEventFilterOptions filterOptions = dbEventService.distinctFieldValues(fields, request.timerange(), searchUser.getUser().getTimeZone());

        // A null DB result is replaced with empty sets only for the fields that were requested.
        // Fields that were not requested stay null.
        if (filterOptions == null) {
            filterOptions = new SecurityEventFilterOptions(null,
                    fields.contains("owner") ? Set.of() : null,
                    Set.of(),
                    fields.contains("status") ? Set.of() : null);
        }

        if (eventDefinitionIdsRequested) {
            Set<String> opensearchEventDefinitionIds = Set.of();
            try {
                // The request time range counts seconds back from now, in the user's time zone.
                opensearchEventDefinitionIds = eventDefinitionAggregator.aggregate(searchUser, DateTime.now(searchUser.getUser().getTimeZone()).minusSeconds(request.timerange()));
            } catch (MissingStreamPermissionException e) {
                // A user without access to the events stream gets an empty set here instead of an
                // error.
                LOG.debug("The current user does not have access to Event stream, so no event definition IDs will be returned.", e);
            }
            Set<String> ownerIds = filterOptions.owner();
            // Owner ids are narrowed to users this user may see. This happens only when event
            // definition ids were requested.
            // Without owners asked for, there are none to narrow.
            Set<String> visibleUserIds = ownerIds == null ? null : permissionsService.streamVisibleUsers(null, searchUser.getUser())
                    .map(SimpleUserDto::id)
                    .filter(ownerIds::contains)
                    .collect(Collectors.toSet());
            filterOptions = new SecurityEventFilterOptions(
                    filterOptions.id(),
                    visibleUserIds,
                    opensearchEventDefinitionIds,
                    filterOptions.status()
            );
        }
        return filterOptions;
    }

    /**
     * DB records come first. Only ids missing from the DB are looked up in the indexer, in one
     * search.
     */
    public List<SecurityEventResponse> getSecurityEvents(Collection<String> eventIds, Subject subject) {
        Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(eventIds);

        // Some of the security events will not be found in the DB, so retrieve those from the indexer and combine the results
        Set<String> missingEvents = Sets.difference(new HashSet<>(eventIds), securityEvents.keySet());
        Map<String, SecurityEvent> searchEvents = eventsSearchService.search(EventsSearchParametersFactory.createForEvents(missingEvents), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .map(SecurityEvent::create)
                .collect(Collectors.toMap(SecurityEvent::eventId, event -> event));

        // Get associated investigations
        Map<String, Set<InvestigationListItem>> investigations = investigationService.getInvestigationsForEvents(eventIds);

        // Output follows the order of eventIds. Ids found in neither store are dropped, and a
        // repeated id appears once for each repeat.
        final List<SecurityEvent> events = eventIds.stream()
                .flatMap(eventId -> Optional.ofNullable(securityEvents.containsKey(eventId) ?
                        securityEvents.get(eventId) :
                        searchEvents.get(eventId)).stream())
                .toList();

        return events.stream()
                .map(event -> SecurityEventResponse.create(
                        event,
                        threatResponseService.partOfDetectionChain(event.event()),
                        investigations.get(event.eventId()))
                ).toList();
    }
}
