/*
 * Stores saved search filters in the search_filters MongoDB collection and keeps related records
 * in step: entity ownership on create and delete, recent-activity entries on create, update and
 * user delete, and pre-delete hooks on user delete. Reads and writes go through a typed collection
 * and through a pagination helper and id utilities built from it. Query-string lookups use a
 * separate Document view of the same collection. Usage questions are handed to the usage
 * retriever, and the usage type chooses which paginated lookup runs.
 */
package org.zennoren.plugins.searchfilters.db;

import com.mongodb.MongoWriteException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsage;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageSummary;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.entities.EntityOwnershipService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.search.SearchQueryOperator;

public class SearchFilterService {

    public static final String SEARCH_FILTERS_MONGO_COLLECTION_NAME = "search_filters";
    public static final String SEARCHES_MONGO_COLLECTION_NAME = "searches";
    public static final String VIEWS_MONGO_COLLECTION_NAME = "views";

    private final EntityOwnershipService entityOwnerShipService;
    private final SearchFiltersQueryStringsRetriever searchFiltersQueryStringsRetriever;

    private final SearchFiltersUsageRetriever searchFiltersUsageRetriever;

    /**
     * get() is called on every user delete rather than once in the constructor.
     */
    private final Provider<Set<PreDeleteFilterHook>> searchFilterHooks;
    private final RecentActivityService recentActivityService;

    private final MongoCollection<SearchFilter> db;
    private final MongoPaginationHelper<SearchFilter> pagination;
    private final MongoUtils<SearchFilter> mongoUtils;

    @Inject
    public SearchFilterService(
            MongoCollections mongoCollections,
            MongoConnection mongoConnection,
            EntityOwnershipService entityOwnerShipService,
            SearchFiltersUsageRetriever searchFiltersUsageRetriever,
            Provider<Set<PreDeleteFilterHook>> searchFilterHooks,
            RecentActivityService recentActivityService) {

        this.entityOwnerShipService = entityOwnerShipService;
        this.searchFilterHooks = searchFilterHooks;

        // Reads the same collection as raw Documents rather than as SearchFilter objects.
        this.searchFiltersQueryStringsRetriever = new SearchFiltersQueryStringsRetriever(
                mongoCollections.nonEntityCollection(SEARCH_FILTERS_MONGO_COLLECTION_NAME, Document.class));

        this.searchFiltersUsageRetriever = searchFiltersUsageRetriever;
        this.recentActivityService = recentActivityService;


        this.db = mongoCollections.collection(SEARCH_FILTERS_MONGO_COLLECTION_NAME, SearchFilter.class);
        // Created each time the service is built; MongoDB treats a repeated request for an
        // identical index as a no-op. The index backs sorting by title.
        this.db.createIndex(Indexes.ascending("title"));
        this.pagination = mongoCollections.paginationHelper(db);
        this.mongoUtils = mongoCollections.utils(db);

    }

    /**
     * A null id means a new filter, which is inserted and then read back by its generated id, so
     * the returned copy carries that id. With an id, the stored document is replaced without
     * upsert, so an unknown id changes nothing, yet the input is still returned. Unlike create, no
     * ownership or recent activity is recorded.
     */
    public SearchFilter save(SearchFilter searchFilter) {
        if (searchFilter.id() == null) {
            final InsertOneResult result = db.insertOne(searchFilter);
            return mongoUtils.getById(MongoUtils.insertedIdAsString(result))
                    .orElseThrow(() -> new IllegalStateException("Unable to retrieve saved search filter!"));
        } else {
            db.replaceOne(MongoUtils.idEq(searchFilter.id()), searchFilter);
            return searchFilter;
        }
    }


    public List<SearchFilter> getAll(Predicate<SearchFilter> filter) {
        // Loads every stored filter and applies the predicate in memory, so the cost grows with
        // the size of the collection.
        return MongoUtils.stream(db.find()).filter(filter).collect(Collectors.toList());
    }

    public Optional<SearchFilter> get(String id) {
        return mongoUtils.getById(id);
    }

    public PaginatedList<SearchFilter> findPaginated(String decodedQuery,
                                                     Predicate<SearchFilter> accessFilter,
                                                     int page,
                                                     int perPage,
                                                     String sortField,
                                                     SortOrder order) {

        // The decoded query is matched as a regular expression against both title and queryString,
        // and a document matching either field is included. Results are sorted by sortField in the
        // given order, the grand total is requested, and the access predicate is handed to the
        // helper together with the page number.
        final SearchQueryOperator.Regexp regexp = new SearchQueryOperator.Regexp();
        final Bson dbQuery = Filters.or(
                regexp.buildBson("title", decodedQuery),
                regexp.buildBson("queryString", decodedQuery)
        );
        return pagination
                .filter(dbQuery)
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .includeGrandTotal(true)
                .page(page, accessFilter);

    }

    /**
     * Also registers the creating user as owner and records a recent-activity entry, both only
     * after the inserted document has been read back.
     */
    public Optional<SearchFilter> create(final SearchFilter searchFilter, final SearchUser searchUser) {
        try {
            final InsertOneResult result = db.insertOne(searchFilter);
            final SearchFilter savedObject = mongoUtils.getById(MongoUtils.insertedId(result))
                    .orElseThrow(() -> new IllegalStateException("Unable to retrieve saved search filter!"));
            if (savedObject != null) {
                entityOwnerShipService.registerNewEntity(savedObject.id(), searchUser.getUser(), GRNTypes.SEARCH_FILTER);
                recentActivityService.create(savedObject.id(), GRNTypes.SEARCH_FILTER, searchUser);
            }
            return Optional.ofNullable(savedObject);
        } catch (MongoWriteException e) {
            // duplicate key error
            if (e.getCode() == 11000) {
                // Only the duplicate-key code is translated, and the message names the clashing
                // id; any other write error propagates unchanged.
                throw new IllegalStateException("Unable to create a filter, filter with this id already exists : " + searchFilter.id());
            }
            throw e;
        }
    }

    public Optional<SearchFilter> update(final String id, final SearchFilter searchFilter, final SearchUser searchUser) {
        final UpdateResult result = db.replaceOne(MongoUtils.idEq(id), searchFilter);
        recentActivityService.update(id, GRNTypes.SEARCH_FILTER, searchUser);
        // The matched count decides existence, so a replacement equal to the stored document
        // still yields the filter, while an unknown id yields an empty result. The
        // recent-activity entry is written either way.
        return result.getMatchedCount() == 1 ? Optional.of(searchFilter) : Optional.empty();
    }

    /**
     * Returns false with no side effects when the id is unknown. Otherwise the hooks run first
     * with the loaded filter, then ownership and recent activity are updated, and the result of
     * the database delete is returned. If a hook throws, nothing after it runs and the filter
     * stays stored.
     */
    public boolean delete(String id, SearchUser searchUser) {

        return mongoUtils.getById(id)
                .map(filter -> {
                    searchFilterHooks.get().forEach(h -> h.preDelete(filter, searchUser));
                    entityOwnerShipService.unregisterEntity(id, GRNTypes.SEARCH_FILTER);
                    // Passes the title from the loaded document, which is still present because
                    // the database delete comes last.
                    recentActivityService.delete(filter.id(), GRNTypes.SEARCH_FILTER, filter.title(), searchUser);
                    return mongoUtils.deleteById(id);
                })
                .orElse(false);
    }
    /**
     * Skips the existence check, the hooks and recent activity. Ownership is unregistered even
     * when no document matches, and the return value tells whether one was deleted.
     */
    public boolean delete(String id) {
        entityOwnerShipService.unregisterEntity(id, GRNTypes.SEARCH_FILTER);
        return mongoUtils.deleteById(id);
    }

    public Set<String> retrieveQueryFilters(Set<String> searchFiltersIds) {
        return searchFiltersQueryStringsRetriever.retrieveQueryFilters(searchFiltersIds);
    }

    public SearchFilterUsageSummary retrieveUsageSummary(String searchFilterId) {
        return searchFiltersUsageRetriever.retrieveUsageSummary(searchFilterId);
    }

    public PageListResponse<? extends SearchFilterUsage> retrieveUsageDetailsPaginated(String searchFilterId,
                                                                                       int page,
                                                                                       int perPage,
                                                                                       String query,
                                                                                       SearchFilterUsageType type,
                                                                                       String sort,
                                                                                       String order) {

        // Only the sort key "id", in any letter case, is mapped to MongoDB's _id field; for
        // example, "ID" becomes "_id", while "title" passes through unchanged.
        final String sortField = "id".equalsIgnoreCase(sort) ? "_id" : sort;


        // Enum values are compared by identity, so a null type matches none of the branches and
        // ends in BadRequestException, as does any type not listed.
        if (SearchFilterUsageType.SEARCH == type) {
            // Only the view lookup takes a type argument, and it always receives SEARCH.
            return searchFiltersUsageRetriever.retrieveUsageDetailsInViewsPaginated(searchFilterId,
                    page,
                    perPage,
                    query,
                    SearchFilterUsageType.SEARCH,
                    sortField, order);
        }
        if (SearchFilterUsageType.DASHBOARD_WIDGET == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInDashboardWidgetsPaginated(searchFilterId, page, perPage, query, sortField, order);
        }

        if (SearchFilterUsageType.EVENT_DEFINITION == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInEventDefinitionsPaginated(searchFilterId, page, perPage, query, sortField, order);
        }

        if (SearchFilterUsageType.SIGMA_RULE == type) {
            return searchFiltersUsageRetriever.retrieveUsageDetailsInSigmaRulesPaginated(searchFilterId, page, perPage, query, sortField, order);
        }

        throw new BadRequestException("Unsupported usage type: " + type);
    }
}
