/*
 * Reads and writes security investigations in the "investigations" MongoDB collection, and turns
 * the user's search text into MongoDB filters. Query methods such as findPaginated,
 * findOpenPaginated and export send text through buildSearchQuery, which parses it against
 * ALLOWED_FIELDS and builds one filter per field. Write paths that change an existing
 * investigation (saveWithUpdatedAt, delete) first call validateArchiveStatus, so archived
 * investigations are refused before save or deleteOne runs. Most reads drop the summary fields
 * through EXCLUDED_STREAM_ACCESS_FIELDS. distinctFieldValues reads the same collection through a
 * second typed view to gather filter options.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.investigations.ArchivedInvestigationException;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.export.MongoCollectionExportService;
import org.graylog2.database.filtering.AttributeFilter;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryOperators;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DBInvestigationService {

    public static final String COLLECTION_NAME = "investigations";
    /**
     * Matches only documents whose archived field equals false; in MongoDB a document with no
     * archived field does not match.
     */
    public static final Bson NON_ARCHIVED_QUERY = Filters.eq("archived", false);

    // Fields left out of the projections used when reading investigations
    private static final List<String> EXCLUDED_STREAM_ACCESS_FIELDS = List.of("summary", "summary_updated_at");
    private final MongoCollectionExportService exportService;

    private final MongoCollection<Investigation> collection;
    private final MongoCollection<InvestigationFilterOptions> filterOptionCollection;
    private final MongoUtils<Investigation> mongoUtils;
    private final MongoPaginationHelper<Investigation> paginationHelper;

    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("status", SearchQueryField.create("status"))
            .put("priority", SearchQueryField.create("priority"))
            .put("assigned_to", SearchQueryField.create("assigned_to"))
            .put("updated_at", SearchQueryField.create("updated_at", SearchQueryField.Type.DATE))
            .put("created_at", SearchQueryField.create("created_at", SearchQueryField.Type.DATE))
            .build();
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBInvestigationService(MongoCollectionExportService exportService, MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Investigation.class);
        // The same collection again, typed to InvestigationFilterOptions so that the single
        // grouped document from distinctFieldValues decodes into that class.
        this.filterOptionCollection = mongoCollections.collection(COLLECTION_NAME, InvestigationFilterOptions.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        // Terms with no field prefix are searched against "name", and only the keys in
        // ALLOWED_FIELDS reach buildSearchQuery.
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
        this.exportService = exportService;
    }

    public Optional<Investigation> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * A null filter pages on the database query alone; otherwise the predicate goes to page(page,
     * filter) so that it is applied as well.
     */
    public PaginatedList<Investigation> findPaginated(String query, final DateTimeZone queryTimeZone, int page, int perPage, Bson sort, Predicate<Investigation> filter) {
        final var searchQuery = buildSearchQuery(query, queryTimeZone);
        return filter == null ?
                paginationHelper.filter(searchQuery)
                        .sort(sort)
                        .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                        .perPage(perPage)
                        .page(page) :
                paginationHelper.filter(searchQuery)
                        .sort(sort)
                        .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                        .perPage(perPage)
                        .page(page, filter);
    }

    public List<Document> export(List<String> exportedFieldNames, int limit, final List<AttributeFilter> filters, final List<Sort> sorts, final Subject subject) {
        // Each attribute filter becomes one or more query strings, joined with spaces into one
        // search text; an empty filter list gives an empty string.
        final String filterQueryString = filters.stream().flatMap(filter -> filter.toQueryStrings().stream()).collect(Collectors.joining(" "));
        // Date filters in exports are read in UTC, and archived investigations are always left
        // out.
        final Bson dbFilter = Strings.isNullOrEmpty(filterQueryString)
                ? NON_ARCHIVED_QUERY
                : Filters.and(NON_ARCHIVED_QUERY, buildSearchQuery(filterQueryString, DateTimeZone.UTC));
        return exportService.export(COLLECTION_NAME, exportedFieldNames, limit, dbFilter, sorts, subject);
    }

    public void markArchived(String id, boolean archived, DateTime updatedAt) {
        // Archiving and unarchiving both move updated_at, so the change shows in date filters and
        // sorts.
        Bson updates = Updates.combine(
                Updates.set("archived", archived),
                Updates.set("updated_at", updatedAt));
        collection.findOneAndUpdate(MongoUtils.idEq(id), updates);
    }

    public void addMetricRecorded(String id, String metricName) {
        // addToSet leaves the array unchanged if the metric name is already present, so recording
        // the same metric twice keeps one entry.
        collection.findOneAndUpdate(MongoUtils.idEq(id), Updates.addToSet("recorded_metrics", metricName));
    }

    public boolean isMetricRecorded(String id, String metricName) {
        Bson metricExists = Filters.and(MongoUtils.idEq(id), Filters.eq("recorded_metrics", metricName));
        // Only existence is needed: a document that matches both the id and the metric name means
        // the metric is recorded.
        return collection.find(metricExists).first() != null;
    }

    public void incrementAllPriorities() {
        // Only documents holding a non-null priority are bumped, so investigations without a
        // priority stay without one; each call adds one to every such priority, with no upper
        // bound.
        Bson priorityExists = Filters.and(Filters.exists("priority", true), Filters.ne("priority", null));
        collection.updateMany(priorityExists, Updates.inc("priority", 1));
    }

    // Always returns investigation with a valid id
    public Investigation save(Investigation investigation) {
        final Investigation savedInvestigation;

        // A non-null id means an update: the stored document is replaced whole, so fields absent
        // from the given object are lost.
        if (investigation.id() != null) {
            collection.replaceOne(MongoUtils.idEq(investigation.id()), investigation);
            savedInvestigation = investigation;
        } else {
            String id = MongoUtils.insertedIdAsString(collection.insertOne(investigation));
            // New documents get the id produced by the insert, copied into a new instance, because
            // the passed object still has a null id.
            savedInvestigation = investigation.toBuilder().id(id).build();
        }
        return savedInvestigation;
    }

    public Investigation saveWithUpdatedAt(Investigation investigation, DateTime updatedAt) {
        // Refuses archived investigations before writing; a null id passes the check, so new
        // investigations can be saved.
        validateArchiveStatus(investigation.id());

        return save(investigation.toBuilder().updatedAt(updatedAt).build());
    }

    /**
     * Get a list of ids of investigations in a given status.
     *
     * @param status status to filter investigations by
     * @return List of investigation ids in a given status.
     */
    public List<String> getIdsOfInvestigationsWithStatus(String status) {
        // Reads raw Documents with only _id, so full Investigation objects are never decoded; each
        // _id must be an ObjectId for getObjectId to work.
        return collection.find(Filters.eq("status", status), Document.class)

                .projection(Projections.include("_id"))
                .map(doc -> doc.getObjectId("_id").toString())
                .into(new ArrayList<>());
    }

    /**
     * Get a list of ids of investigations with a given priority.
     *
     * @param priority priority to filter investigations by
     * @return List of investigation ids with a given priority.
     */
    public List<String> getIdsOfInvestigationsWithPriority(int priority) {
        return collection.find(Filters.eq("priority", priority), Document.class)
                .projection(Projections.include("_id"))
                .map(doc -> doc.getObjectId("_id").toString())
                .into(new ArrayList<>());
    }

    public Stream<Investigation> streamAllOpen() {
        // Uses the same archived == false condition as NON_ARCHIVED_QUERY but builds it again
        // here.
        return MongoUtils.stream(collection.find(Filters.eq("archived", false))
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
        );
    }

    public Stream<Investigation> streamAllOpenForEvent(String eventId) {
        Bson filter = Filters.and(
                Filters.eq("archived", false),
                Filters.in("events", eventId));
        return MongoUtils.stream(collection.find(filter)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
        );
    }

    public Stream<Investigation> streamAllOpenForEvents(Collection<String> eventIds) {
        Bson filter = Filters.and(
                Filters.eq("archived", false),
                Filters.in("events", eventIds));
        return MongoUtils.stream(collection.find(filter)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
        );
    }

    public Stream<Investigation> streamWithPriority(int priority) {
        // Unlike the other stream methods this applies no projection, so the summary fields are
        // loaded too.
        return MongoUtils.stream(collection.find(Filters.eq("priority", priority)));
    }

    public long delete(Investigation investigation) {
        validateArchiveStatus(investigation.id());

        // Returns 1 when a document was removed and 0 when none matched the id.
        return collection.deleteOne(MongoUtils.idEq(investigation.id())).getDeletedCount();
    }

    public InvestigationFilterOptions distinctFieldValues(boolean archived, List<String> fields) {
        // Each field name is both the output key and the "$field" path; for fields ["status",
        // "priority"] the group yields one document with the set of distinct statuses and the set
        // of distinct priorities.
        final List<BsonField> accumulators = fields.stream()
                .map(field -> Accumulators.addToSet(field, "$" + field))
                .toList();
        final var aggregation = filterOptionCollection.aggregate(List.of(
                Aggregates.match(Filters.eq("archived", archived)),
                Aggregates.group(null, accumulators)
        ));
        return aggregation.first();
    }

    private void validateArchiveStatus(String investigationId) {
        if (investigationId == null) {
            return;
        }

        // An id with no stored document is reported as not found rather than allowed through.
        Investigation investigation = get(investigationId)
                .orElseThrow(() -> new NotFoundException("Investigation not found."));

        if (investigation.archived()) {
            throw new ArchivedInvestigationException(investigation.name());
        }
    }

    private Bson buildSearchQuery(String query, final DateTimeZone queryTimeZone) {
        SearchQuery searchQuery = searchQueryParser.parse(query);
        Map<String, Collection<SearchQueryParser.FieldValue>> queryMap = searchQuery.getQueryMap().asMap();
        // Empty search text yields an empty Document, which matches every investigation.
        if (queryMap.isEmpty()) {
            return new Document();
        }

        List<Bson> dbQueries = new ArrayList<>();
        for (Map.Entry<String, Collection<SearchQueryParser.FieldValue>> entry : queryMap.entrySet()) {
            String key = entry.getKey();

            List<Bson> queries = new ArrayList<>();
            switch (key) {
                case "updated_at", "created_at" -> {
                    // Dates are taken as whole days in the query time zone: the range ends one day after the last date
                    final var dates = new ArrayList<>(entry.getValue().stream()
                            .map(v -> (DateTime) v.getValue())
                            .map(dt -> dt.withZoneRetainFields(queryTimeZone))
                            .sorted()
                            .toList());

                    // One date D gives the range [D, D plus one day). Two dates A and B, once
                    // sorted, give [A, B plus one day), so the last day is included. With three or
                    // more dates the first two are used as they are.
                    if (dates.size() == 1) {
                        dates.add(dates.get(0).plusDays(1));
                    } else if (dates.size() == 2) {
                        final var end = dates.remove(1);
                        dates.add(end.plusDays(1));
                    }

                    queries.add(Filters.and(
                            SearchQueryOperators.GREATER_EQUALS.buildBson(key, dates.get(0)),
                            SearchQueryOperators.LESS.buildBson(key, dates.get(1))
                    ));

                }
                // Priority values arrive as strings and are parsed to int, so a non-numeric value
                // throws NumberFormatException; several values are combined with OR.
                case "priority" -> queries.add(Filters.or(entry.getValue().stream()
                        .map(v -> SearchQueryParser.DEFAULT_OPERATOR.buildBson(key, Integer.parseInt((String) v.getValue())))
                        .toArray(Bson[]::new)));
                // Name, status and assigned_to values use the parser's default string operator,
                // with several values for one field combined with OR.
                default -> queries.add(Filters.or(entry.getValue().stream()
                        .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(key, v.getValue())).toArray(Bson[]::new)));
            }

            // queries holds exactly one filter from the switch; wrapping it in and keeps the shape
            // the same for every key.
            dbQueries.add(Filters.and(queries.toArray(new Bson[0])));
        }

        // Different fields are combined with AND, so a query on status and priority must match
        // both.
        return Filters.and(dbQueries.toArray(new Bson[0]));
    }

    public PaginatedList<Investigation> findOpenPaginated(String filter,
                                                          int page,
                                                          int perPage,
                                                          String sortByField,
                                                          String order,
                                                          final DateTimeZone queryTimeZone) {
        // The order text picks ascending or descending, which is applied to the given sort field.
        Bson sort = SortOrder.fromString(order).toBsonSort(sortByField);

        Bson query;
        // Null or empty filter text skips parsing, and only archived investigations are excluded.
        if (Strings.isNullOrEmpty(filter)) {
            query = DBInvestigationService.NON_ARCHIVED_QUERY;
        } else {
            query = Filters.and(DBInvestigationService.NON_ARCHIVED_QUERY, buildSearchQuery(filter, queryTimeZone));
        }

        return paginationHelper.filter(query)
                .sort(sort)
                .projection(Projections.exclude(EXCLUDED_STREAM_ACCESS_FIELDS))
                .perPage(perPage)
                .page(page);
    }
}
