/*
 * Stores security events in one MongoDB collection and answers lookups, saves, paged searches,
 * histograms and filter-option queries over it. Most reads start from buildSearchQuery, which
 * parses a user query string against ALLOWED_FIELDS and always ANDs in an inclusive updated_at
 * range; the paged listings, both histograms and the event id list all filter with that result.
 * The same collection is opened twice, once mapped to SecurityEvent and once to
 * SecurityEventFilterOptions, which only distinctFieldValues reads. The constructor creates a
 * unique index on event_id, so each event id has at most one stored record.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.BucketOptions;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.AutoInterval;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.DateInterval;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryOperators;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Service class to handle CRUD operations on {@link SecurityEvent} objects.
 */
public class DBSecurityEventService {

    /**
     * Both typed collection handles opened in the constructor point at this one collection.
     */
    public static final String COLLECTION_NAME = "security_events";

    public static final String FIELD_MITRE_CATEGORY = "mitre_category";

    private static final String NESTED_EVENT_PREFIX = "event.";

    /**
     * The keys are the names a user may type before a colon; queryContainsSecurityEventFields
     * scans for them as text. buildSearchQuery switches on the parsed keys and adds the "event."
     * prefix itself for message, event_definition_id, alert and priority.
     */
    public static final Map<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("message", SearchQueryField.create(NESTED_EVENT_PREFIX + "message"))
            .put("status", SearchQueryField.create(SecurityEvent.FIELD_STATUS))
            .put("owner", SearchQueryField.create(SecurityEvent.FIELD_OWNER))
            .put("opened_at", SearchQueryField.create(SecurityEvent.FIELD_OPENED_AT, SearchQueryField.Type.DATE))
            .put("closed_at", SearchQueryField.create(SecurityEvent.FIELD_CLOSED_AT, SearchQueryField.Type.DATE))
            .put("updated_at", SearchQueryField.create(SecurityEvent.FIELD_UPDATED_AT, SearchQueryField.Type.DATE))
            .put("event_definition_id", SearchQueryField.create(NESTED_EVENT_PREFIX + "event_definition_id"))
            .put("alert", SearchQueryField.create("alert", SearchQueryField.Type.BOOLEAN))
            .put("priority", SearchQueryField.create("priority", SearchQueryField.Type.LONG))
            .put("mitre_category", SearchQueryField.create(FIELD_MITRE_CATEGORY))
            .build();

    /**
     * Caps how many documents getFilteredEventIdList reads.
     */
    private static final int MAX_SECURITY_EVENTS_SEARCH_LIMIT = 1000;

    /**
     * Array of asset ids inside the nested event, matched by findClosedEventIdsForAssets.
     */
    private static final String ASSOCIATED_ASSETS_PATH = NESTED_EVENT_PREFIX + "associated_assets";
    private final MongoCollection<SecurityEvent> collection;
    /**
     * Reads the same documents as SecurityEventFilterOptions, used only for the single group
     * result of distinctFieldValues.
     */
    private final MongoCollection<SecurityEventFilterOptions> filterOptionCollection;
    private final MongoPaginationHelper<SecurityEvent> paginationHelper;

    private final SearchQueryParser searchQueryParser;
    /**
     * Renames each category id produced by categoryHistogram after the aggregation has run.
     */
    private final TacticNameAdjustment tacticNameAdjustment;

    @Inject
    public DBSecurityEventService(MongoCollections mongoCollections, TacticNameAdjustment tacticNameAdjustment) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SecurityEvent.class);
        this.filterOptionCollection = mongoCollections.collection(COLLECTION_NAME, SecurityEventFilterOptions.class);
        // With grand totals enabled, each page also carries a total computed from the
        // grandTotalFilter set by the paged finders.
        this.paginationHelper = mongoCollections.paginationHelper(collection)
                .includeGrandTotal(true);
        this.tacticNameAdjustment = tacticNameAdjustment;
        this.searchQueryParser = new SearchQueryParser("message", ALLOWED_FIELDS);

        // Inserting a second record with an event id already present fails at the database;
        // findByEventIds also depends on this, since its toMap would throw on duplicate keys.
        collection.createIndex(new BasicDBObject(SecurityEvent.FIELD_EVENT_ID, 1), new IndexOptions().unique(true));
    }

    /**
     * A plain substring test on the raw text, not a parse: "status:open" gives true, and so does
     * "xstatus:open", while "status open" gives false because the colon is missing; null or empty
     * text gives false.
     */
    public static boolean queryContainsSecurityEventFields(String query) {
        if(StringUtils.isEmpty(query)) {
            return false;
        }

        for (String allowedFilterField : ALLOWED_FIELDS.keySet()) {
            if(query.contains(allowedFilterField + ":")) {
                return true;
            }
        }

        return false;
    }

    public Optional<SecurityEvent> getByEventId(String eventId) {
        // Returns the first record with that event_id, or empty when none exists.
        return Optional.ofNullable(collection.find(Filters.eq(SecurityEvent.FIELD_EVENT_ID, eventId)).first());
    }

    /**
     * A record with an id replaces the whole stored document with that _id and comes back
     * unchanged; a record without one is inserted, and a copy carrying the generated id is
     * returned while the argument still has a null id.
     */
    public SecurityEvent save(SecurityEvent event) {
        final SecurityEvent securityEvent;
        if (event.id() != null) {
            this.collection.replaceOne(MongoUtils.idEq(event.id()), event);
            securityEvent = event;
        } else {
            final String id = MongoUtils.insertedIdAsString(this.collection.insertOne(event));
            securityEvent = event.toBuilder().id(id).build();
        }
        return securityEvent;
    }

    /**
     * Builds a map keyed by event id; ids with no stored record are simply absent, and
     * try-with-resources closes the cursor once the map is built.
     */
    public Map<String, SecurityEvent> findByEventIds(Collection<String> ids) {
        final Bson query = Filters.in(SecurityEvent.FIELD_EVENT_ID, ids);
        try (final Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(query))) {
            return stream.collect(Collectors.toMap(SecurityEvent::eventId, Function.identity()));
        }
    }

    public void addMetricRecorded(String id, String metricName) {
        // addToSet keeps the array free of duplicates, so recording the same metric twice leaves
        // one entry.
        collection.findOneAndUpdate(MongoUtils.idEq(id), Updates.addToSet(SecurityEvent.FIELD_RECORDED_METRICS, metricName));
    }

    /**
     * An equality filter on an array field matches any element, so this is true when the record
     * with that _id lists metricName in recorded_metrics.
     */
    public boolean isMetricRecorded(String id, String metricName) {
        Bson metricExists = Filters.and(
            MongoUtils.idEq(id),
            Filters.eq(SecurityEvent.FIELD_RECORDED_METRICS, metricName)
        );

        return collection.find(metricExists).first() != null;
    }

    /**
     * Input names are lowercased and given the prefix once: "Persistence" becomes
     * "attack.persistence", while "attack.execution" is kept as it is.
     */
    private Bson buildCategoriesFilter(Set<String> categories) {
        // Mitre tags are stored with the "attack." prefix, so a category "tactic" is matched as "attack.tactic".

        // Events can match several different rules, so we need to check if any of them has the mitre tag of interest (by agg pipeline filtering)

        Set<String> prefixedCategories = categories.stream()
                .map(category -> category.toLowerCase(Locale.ROOT))
                .map(category -> category.startsWith("attack.") ? category : "attack." + category)
                .collect(Collectors.toSet());

        // Turns event.fields into key/value pairs, keeps those whose key is sigma_rule_tag_
        // followed by digits and whose value is in the set, and matches when at least one remains;
        // fields {sigma_rule_tag_0: "attack.persistence"} match the category "persistence". Only
        // the requested names are lowercased, so stored values must already be lowercase to match.
        return new Document("$expr",
                new Document("$gt", Arrays.asList(
                        new Document("$size",
                                new Document("$filter",
                                        new Document()
                                                .append("input", new Document("$objectToArray", "$event.fields"))
                                                .append("as", "item")
                                                .append("cond", new Document("$and",
                                                        List.of(new Document("$regexMatch", new Document()
                                                                        .append("input", "$$item.k")
                                                                        .append("regex", "^sigma_rule_tag_\\d+$")),
                                                                new Document("$in", Arrays.asList("$$item.v", prefixedCategories)))))
                                )
                        ),
                        0
                ))
        );
    }

    /**
     * The sort field is mapped and then prefixed, so "risk_score" sorts on
     * event.scores.normalized_risk and "timestamp" on event.timestamp; the grand total uses the
     * same filter as the page.
     */
    public PaginatedList<SecurityEvent> findPaginated(String searchQuery,
                                                      TimeRange timeRange,
                                                      int page,
                                                      int perPage,
                                                      String sortField,
                                                      SortOrder order,
                                                      DateTimeZone queryTimeZone) {
        final Bson dbQuery = buildSearchQuery(searchQuery, timeRange, queryTimeZone);
        final Bson sort = order.toBsonSort(NESTED_EVENT_PREFIX + mapField(sortField));
        return paginationHelper.filter(dbQuery)
                .grandTotalFilter(dbQuery)
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    public PaginatedList<SecurityEvent> findPaginatedWithStreams(String searchQuery,
                                                      TimeRange timeRange,
                                                      int page,
                                                      int perPage,
                                                      String sortField,
                                                      SortOrder order,
                                                      DateTimeZone queryTimeZone,
                                                      Set<String> allowedStreams) {

        final Bson dbQuery = buildSearchQuery(searchQuery, timeRange, queryTimeZone);
        // The $in on source_streams matches an event when any of its streams is in allowedStreams,
        // and an empty set matches nothing.
        final Bson dbQueryWithStreamsFilter = Filters.and(
            dbQuery,
            Filters.in(NESTED_EVENT_PREFIX + "source_streams", allowedStreams)
        );
        final Bson sort = order.toBsonSort(NESTED_EVENT_PREFIX + mapField(sortField));

        // The page is restricted to allowed streams, but the grand total is counted with the query
        // alone, so it also includes events from other streams.
        return paginationHelper.filter(dbQueryWithStreamsFilter)
                .grandTotalFilter(dbQuery)
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    /**
     * One histogram bucket as returned by the $bucket stage, with _id holding the bucket's start
     * time.
     */
    public record EventsHistogramBucket(@JsonProperty("_id") DateTime _id, Long alerts, Long events) {}

    /**
     * AutoInterval picks a bucket width for the range, and Stream.iterate lists bucket starts from
     * the range start while they are before the end; with a one-hour range and a 15 minute width
     * the starts are :00, :15, :30 and :45, and the end is appended as the last boundary.
     */
    public List<EventsHistogramBucket> histogram(String mongoQuery, TimeRange timerange, DateTimeZone timeZone) {
        final Bson dbQuery = buildSearchQuery(mongoQuery, timerange, timeZone);
        final AutoInterval autoInterval = AutoInterval.create(2.0);
        final DateInterval interval = autoInterval.toDateInterval(timerange);

        final List<DateTime> boundaries = Stream.iterate(timerange.getFrom(),
                        dt -> dt.isBefore(timerange.getTo()),
                        dt -> dt.plus(toDuration(interval)))
                .toList();

        // Buckets are keyed by event.timestamp, while the match filters on updated_at. Events
        // whose alert flag is neither true nor false count in neither column. The range end closes
        // the last bucket, and events outside the range fall into a default bucket keyed by the
        // end, which is no bucket start and is left out below.
        final List<Bson> pipeline = List.of(
                Aggregates.match(dbQuery),
                Aggregates.bucket("$" + NESTED_EVENT_PREFIX + "timestamp", Stream.concat(boundaries.stream(), Stream.of(timerange.getTo())).toList(),
                        new BucketOptions().defaultBucket(timerange.getTo()).output(new BsonField[] {
                                new BsonField("alerts", new Document("$sum", new Document("$cond", List.of(new Document("$eq", List.of("$" + NESTED_EVENT_PREFIX + "alert", true)), 1, 0)))),
                                new BsonField("events", new Document("$sum", new Document("$cond", List.of(new Document("$eq", List.of("$" + NESTED_EVENT_PREFIX + "alert", false)), 1, 0))))
                        })
                )
        );

        // The default bucket lands in this map under the range end too, but the lookup below asks
        // only for bucket starts.
        final Map<DateTime, EventsHistogramBucket> results = MongoUtils.stream(collection.aggregate(pipeline, EventsHistogramBucket.class))
                .collect(Collectors.toMap(EventsHistogramBucket::_id, Function.identity()));
        
        // Every start yields one entry in ascending order, and starts with no matching events get
        // zero alerts and zero events, so the list length always equals the number of starts.
        return boundaries.stream()
                .map(startDate -> results.getOrDefault(startDate, new EventsHistogramBucket(startDate, 0l, 0l)))
                .toList();
    }


    /**
     * Weeks count as 7 days and "M" as 30 days, so 2 "w" gives 14 days; the quantity is cut to a
     * whole number by longValue, and any other unit throws.
     */
    private Duration toDuration(DateInterval interval) {
        final long quantity = interval.getQuantity().longValue();
        return switch (interval.getUnit()) {
            case "ms" -> Duration.millis(quantity);
            case "s" -> Duration.standardSeconds(quantity);
            case "m" -> Duration.standardMinutes(quantity);
            case "h" -> Duration.standardHours(quantity);
            case "d" -> Duration.standardDays(quantity);
            case "w" -> Duration.standardDays(7*quantity);
            case "M" -> Duration.standardDays(30 * quantity);
            default -> throw new IllegalStateException("Unexpected value: " + interval.getUnit());
        };
    }

    /**
     * One category and its event count; withId returns a copy with the same count, used to swap in
     * the adjusted name.
     */
    public record HistogramResult(@JsonProperty("_id") String id, Long count) {
        public HistogramResult withId(String newId) {
            return new HistogramResult(newId, count);
        }

        /**
         * Annotating the accessor too keeps the JSON name _id for both reading the aggregation
         * output and writing results.
         */
        @JsonProperty("_id")
        public String id() {
            return id;
        }
    }

    /**
     * An event with tags attack.persistence and attack.t1078 adds one to both "persistence" and
     * "t1078", and an event with no attack tag adds one to "Other". Results are sorted by the raw
     * names before tacticNameAdjustment renames them, so the final order follows the unadjusted
     * names.
     */
    public List<HistogramResult> categoryHistogram(String searchQuery, TimeRange timeRange, DateTimeZone queryTimeZone) {

        final Bson dbQuery = buildSearchQuery(searchQuery, timeRange, queryTimeZone);
        final List<Bson> pipeline = List.of(
                // Match security events based on query and time range
                Aggregates.match(dbQuery),

                // Convert fields to key-value pairs and filter for specific key-value pairs
                Aggregates.project(
                        Projections.computed(
                                "sigma_tags",
                                doc("$filter", doc()
                                        .append("input", doc("$map", doc()
                                                .append("input", doc("$objectToArray", "$event.fields"))
                                                .append("as", "field")
                                                .append("in", doc("k", "$$field.k").append("v", "$$field.v"))))
                                        .append("as", "item") // Use different alias
                                        .append("cond", doc("$and", List.of(
                                                doc("$regexMatch", doc("input", "$$item.k").append("regex", "^sigma_rule_tag_\\d+$")),
                                                doc("$regexMatch", doc("input", "$$item.v").append("regex", "^attack\\.")) // Filter values that start with "attack."
                                        )))
                                )
                        )
                ),

                // Handle cases where sigma_values is empty by adding "Other"
                Aggregates.addFields(new Field<>("sigma_values",
                                doc("$cond", List.of(
                                        doc("$gt", List.of(doc("$size", "$sigma_tags"), 0)),
                                        doc("$map", doc()
                                                .append("input", "$sigma_tags")
                                                .append("as", "tag")
                                                .append("in", doc("$replaceOne", doc()
                                                        .append("input", "$$tag.v")
                                                        .append("find", "attack.")
                                                        .append("replacement", "") // Remove "attack." from values
                                                ))),
                                        List.of("Other")) // If empty, add "Other"
                                )
                        )
                ),

                // Unwind the resulting array to handle each value separately
                Aggregates.unwind("$sigma_values"),

                // Group by each unique value and sum counts
                Aggregates.group("$sigma_values",
                        Accumulators.sum("count", 1)
                ),

                // Sort the results by value for better readability
                Aggregates.sort(doc("_id", 1))
        );

        // Execute the aggregation pipeline
        return MongoUtils.stream(collection.aggregate(pipeline, HistogramResult.class))
                .map(result -> result.withId(tacticNameAdjustment.apply(result.id()))) // Adjust the name
                .toList();
    }

    /**
     * Short builders that keep the nested pipeline stages in categoryHistogram readable.
     */
    private Document doc() {
        return new Document();
    }

    private Document doc(String key, Object value) {
        return new Document(key, value);
    }

    /**
     * The stream is returned open, unlike the other finders here, which close theirs with
     * try-with-resources, so closing it falls to the caller.
     */
    public Stream<SecurityEvent> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    // Maps a sort field to its path below the nested event
    private String mapField(String field) {
        // Only "risk_score" is renamed, to "scores.normalized_risk"; any other name passes through
        // unchanged.
        if (field.equals("risk_score")) {
            field = SecurityEvent.NORMALIZED_RISK_PATH;
        }
        return field;
    }

    /**
     * No sort is given, so when more than 1000 events match, which ones are returned is left to
     * the database.
     */
    public Set<String> getFilteredEventIdList(String query, TimeRange relativeRange, DateTimeZone queryTimeZone) {
        Bson searchQuery = buildSearchQuery(query, relativeRange, queryTimeZone);

        try (Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(searchQuery).limit(MAX_SECURITY_EVENTS_SEARCH_LIMIT))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    /**
     * Each parsed field becomes one clause ANDed with the time range, so every field must match;
     * multiple values of the same field are ORed, except for dates, which form one range, and
     * MITRE categories, which form one set.
     */
    private Bson buildSearchQuery(String query, TimeRange timeRange, DateTimeZone queryTimeZone) {
        final SearchQuery searchQuery = searchQueryParser.parse(query);
        final Map<String, Collection<SearchQueryParser.FieldValue>> queryMap = searchQuery.getQueryMap().asMap();
        final List<Bson> dbQueries = new ArrayList<>();

        //we always want to filter by time range
        dbQueries.add(buildTimeRangeQuery(timeRange));

        //Filter queries coming from user typed query string
        for (Map.Entry<String, Collection<SearchQueryParser.FieldValue>> entry : queryMap.entrySet()) {
            final String key = entry.getKey();

            final List<Bson> queries = new ArrayList<>();
            switch (key) {
                case SecurityEvent.FIELD_OPENED_AT:
                case SecurityEvent.FIELD_CLOSED_AT:
                case SecurityEvent.FIELD_UPDATED_AT:
                    // Each value is cast to DateTime and moved to the query zone with its
                    // wall-clock fields kept, then sorted so the earlier date comes first.
                    List<DateTime> dates = new ArrayList<>(entry.getValue().stream().map(v -> (DateTime)v.getValue())
                            .map(dt -> dt.withZoneRetainFields(queryTimeZone))
                            .sorted()
                            .toList());
                    // One date D gives the range [D, D plus one day), and two dates D and E give
                    // [D, E plus one day), which includes all of day E.
                    if (dates.size() == 1) {
                        dates.add(dates.get(0).plusDays(1));
                    } else if (dates.size() == 2) {
                        //convert the 2nd datetime to the next day's midnight instead of the same day
                        final DateTime end = dates.remove(1);
                        dates.add(end.plusDays(1));
                    }
                    queries.add(Filters.and(
                            SearchQueryOperators.GREATER_EQUALS.buildBson(key, dates.get(0)),
                            SearchQueryOperators.LESS.buildBson(key, dates.get(1))
                    ));
                    break;
                case "event_definition_id":
                case "message":
                    // Message and event_definition_id are read from the nested event, and any one
                    // value matching is enough.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(NESTED_EVENT_PREFIX + key, v.getValue()))
                            .toArray(Bson[]::new)));
                    break;
                case "alert":
                    // The typed value goes through Boolean.valueOf, so only "true" in any case
                    // selects alerts and every other text selects false.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryOperators.EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Boolean.valueOf(v.getValue().toString())))
                            .toArray(Bson[]::new)));
                    break;
                case "priority":
                    // The typed value must be a base-10 integer; any other text throws
                    // NumberFormatException from Integer.valueOf.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryOperators.EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Integer.valueOf(v.getValue().toString(), 10)))
                            .toArray(Bson[]::new)));
                    break;
                case FIELD_MITRE_CATEGORY:
                    // All typed categories go into one set, so an event matches when it carries
                    // any of them.
                    queries.add(buildCategoriesFilter(
                            entry.getValue().stream().map(value -> value.getValue().toString()).collect(Collectors.toSet())
                    ));
                    break;
                default:
                    // Other keys, such as status and owner, are used as root-level document paths.
                    queries.add(Filters.or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(key, v.getValue()))
                            .toArray(Bson[]::new)));
                    break;
            }
            // Each case adds exactly one clause, so this AND only wraps it.
            dbQueries.add(Filters.and(queries.toArray(new Bson[0])));
        }
        return Filters.and(dbQueries.toArray(new Bson[0]));
    }

    /**
     * Both ends are inclusive and apply to updated_at, not to the nested event timestamp.
     */
    private Bson buildTimeRangeQuery(TimeRange timeRange) {
        return Filters.and(
                Filters.gte(SecurityEvent.FIELD_UPDATED_AT, timeRange.getFrom()),
                Filters.lte(SecurityEvent.FIELD_UPDATED_AT, timeRange.getTo())
        );
    }

    public SecurityEvent saveWithUpdatedAt(SecurityEvent event, DateTime now) {
        // The record is copied with the new updatedAt before saving, so the caller's object keeps
        // its old value.
        return save(event.toBuilder().updatedAt(now).build());
    }

    public List<String> findEventIdsForNonNewStatus(TimeRange timerange) {
        // Status is compared with the enum's text, so this keeps every status other than NEW whose
        // updated_at lies in the range.
        final Bson query = Filters.and(
                buildTimeRangeQuery(timerange),
                Filters.ne(SecurityEvent.FIELD_STATUS, SecurityEvent.Status.NEW.toString())
        );
        try (Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId).toList();
        }
    }

    public Set<String> findClosedEventIdsForAssets(Set<String> assetIds) {
        // Matches events linked to any of the given assets whose status is either CLOSED or
        // FALSE_POSITIVE.
        final Bson query = Filters.and(
                Filters.in(ASSOCIATED_ASSETS_PATH, assetIds),
                Filters.in(SecurityEvent.FIELD_STATUS, SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE)
        );

        try (Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    /**
     * Groups every event newer than now minus timerange seconds into one document, with one
     * addToSet accumulator per requested field holding its distinct values; when no event matches,
     * first() returns null.
     */
    public SecurityEventFilterOptions distinctFieldValues(List<String> fields, int timerange, DateTimeZone timeZone) {

        // Create accumulators for each field; event_definition_id is read from the nested event
        final List<BsonField> accumulators = fields.stream()
                .map(field -> {
                    // Only event_definition_id is read from the nested event; each other field is
                    // read from the document root under its own name.
                    if (field.equals("event_definition_id")) {
                        // Special handling for event_definition_id field in the event object
                        return Accumulators.<String>addToSet("event_definition_id", "$" + NESTED_EVENT_PREFIX + field);
                    } else {
                        // General handling for fields directly under the root document
                        return Accumulators.<String>addToSet(field, "$" + field);
                    }
                })
                .toList();


        // Only consider events from the last timerange seconds
        final DateTimeZone tz = Optional.ofNullable(timeZone).orElse(DateTimeZone.UTC);
        // A timerange of 3600 keeps events from the last hour; the zone, UTC when null, does not
        // change that instant.
        final DateTime fromDate = DateTime.now(tz).minusSeconds(timerange);

        return filterOptionCollection.aggregate(
                List.of(
                        Aggregates.match(Filters.gte(NESTED_EVENT_PREFIX+"timestamp", fromDate)), // Apply the date filter to the event timestamp
                        Aggregates.group(null, accumulators)
                )
        ).first();

    }
}
