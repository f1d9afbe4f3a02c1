/*
 * Counts and pages the entities that reference one search filter, across the views, event
 * definitions and sigma rules collections. Searches and dashboards are found in two steps. First
 * the searches collection is scanned for documents holding the filter id under a query path, then
 * views of the matching type whose search_id is among those ids are selected. Event definitions
 * and sigma rules are matched directly by a filter id path. The summary runs four counts; each
 * paginated method builds the same match and hands it to page, which adds an optional title
 * search, sorting and skipping.
 */
package org.zennoren.plugins.searchfilters.db;

import static org.zennoren.plugins.searchfilters.db.SearchFilterService.SEARCHES_MONGO_COLLECTION_NAME;
import static org.zennoren.plugins.searchfilters.db.SearchFilterService.VIEWS_MONGO_COLLECTION_NAME;

import com.google.common.primitives.Ints;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsage;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageSummary;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

/**
 * Finds where a search filter is used: a search view whose search has it among its queries'
 * filters, a dashboard whose search has it among its widgets' (search types') filters, an event
 * definition among its config's filters, and a sigma rule among its filters. Each reference is a
 * filter entry {type, id}.
 */
public class SearchFiltersUsageRetriever {
    public static final String EVENT_DEFINITIONS_MONGO_COLLECTION_NAME = "event_definitions";
    public static final String SIGMA_RULES_MONGO_COLLECTION_NAME = "sigma_rules";
    /**
     * Column metadata returned with every page. Only title is marked searchable, which matches the
     * title regex that page applies.
     */
    private static final List<EntityAttribute> ATTRIBUTES = List.of(
            EntityAttribute.builder().id("id").title("ID").build(),
            EntityAttribute.builder().id("title").title("Title").searchable(true).build());

    private final MongoDatabase database;

    @Inject
    public SearchFiltersUsageRetriever(MongoConnection mongoConnection) {
        this.database = mongoConnection.getMongoDatabase();
    }

    /**
     * The search and dashboard counts each first run searchIdsWith, so the summary queries the
     * searches collection twice before its four counts. A filter id that nothing references yields
     * zero in every field.
     */
    public SearchFilterUsageSummary retrieveUsageSummary(String searchFilterId) {
        return new SearchFilterUsageSummary(
                database.getCollection(VIEWS_MONGO_COLLECTION_NAME).countDocuments(searchesUsing(searchFilterId)),
                database.getCollection(VIEWS_MONGO_COLLECTION_NAME).countDocuments(dashboardsUsing(searchFilterId)),
                database.getCollection(EVENT_DEFINITIONS_MONGO_COLLECTION_NAME).countDocuments(eventDefinitionsUsing(searchFilterId)),
                database.getCollection(SIGMA_RULES_MONGO_COLLECTION_NAME).countDocuments(sigmaRulesUsing(searchFilterId)));
    }

    /**
     * The type argument only labels each returned usage; the match is always searchesUsing,
     * whatever type is passed.
     */
    public PageListResponse<SearchFilterUsage> retrieveUsageDetailsInViewsPaginated(String searchFilterId, int page, int perPage,
                                                                                    String query, SearchFilterUsageType type,
                                                                                    String sort, String order) {
        return page(VIEWS_MONGO_COLLECTION_NAME, searchesUsing(searchFilterId), type, page, perPage, query, sort, order);
    }

    public PageListResponse<SearchFilterUsage> retrieveUsageDetailsInDashboardWidgetsPaginated(String searchFilterId, int page,
                                                                                               int perPage, String query,
                                                                                               String sort, String order) {
        return page(VIEWS_MONGO_COLLECTION_NAME, dashboardsUsing(searchFilterId), SearchFilterUsageType.DASHBOARD_WIDGET,
                page, perPage, query, sort, order);
    }

    public PageListResponse<SearchFilterUsage> retrieveUsageDetailsInEventDefinitionsPaginated(String searchFilterId, int page,
                                                                                               int perPage, String query,
                                                                                               String sort, String order) {
        return page(EVENT_DEFINITIONS_MONGO_COLLECTION_NAME, eventDefinitionsUsing(searchFilterId),
                SearchFilterUsageType.EVENT_DEFINITION, page, perPage, query, sort, order);
    }

    public PageListResponse<SearchFilterUsage> retrieveUsageDetailsInSigmaRulesPaginated(String searchFilterId, int page,
                                                                                         int perPage, String query,
                                                                                         String sort, String order) {
        return page(SIGMA_RULES_MONGO_COLLECTION_NAME, sigmaRulesUsing(searchFilterId), SearchFilterUsageType.SIGMA_RULE,
                page, perPage, query, sort, order);
    }

    /**
     * Matches views of type SEARCH whose search_id is one of the searches listing the filter among
     * a query's filters.
     */
    private Bson searchesUsing(String searchFilterId) {
        return Filters.and(Filters.eq("type", "SEARCH"),
                Filters.in("search_id", searchIdsWith("queries.filters.id", searchFilterId)));
    }

    /**
     * Same two-step match as searchesUsing, but at the search type level and for views of type
     * DASHBOARD.
     */
    private Bson dashboardsUsing(String searchFilterId) {
        return Filters.and(Filters.eq("type", "DASHBOARD"),
                Filters.in("search_id", searchIdsWith("queries.search_types.filters.id", searchFilterId)));
    }

    private static Bson eventDefinitionsUsing(String searchFilterId) {
        return Filters.eq("config.filters.id", searchFilterId);
    }

    private static Bson sigmaRulesUsing(String searchFilterId) {
        return Filters.eq("filters.id", searchFilterId);
    }

    /**
     * Collects each matching search's ObjectId as a hex string, so the later in-match against
     * search_id compares strings. An empty list makes that in-match select no view.
     */
    private List<String> searchIdsWith(String filterIdPath, String searchFilterId) {
        final List<String> ids = new ArrayList<>();
        database.getCollection(SEARCHES_MONGO_COLLECTION_NAME).find(Filters.eq(filterIdPath, searchFilterId))
                .forEach(search -> ids.add(search.getObjectId("_id").toHexString()));
        return ids;
    }

    /**
     * Adds a case-insensitive title match on the trimmed query, quoted with Pattern.quote so
     * characters like . or * match literally; a null or blank query keeps the plain match. The
     * total counts all matches, clamped to int range by saturatedCast. Pages are 1-based: page 3
     * with perPage 20 skips 40 documents, while page 0 or 1 skips none. A perPage of 0 skips none,
     * and MongoDB treats limit 0 as no limit, so every match is returned.
     */
    private PageListResponse<SearchFilterUsage> page(String collectionName, Bson using, SearchFilterUsageType type,
                                                     int page, int perPage, String query, String sort, String order) {
        final MongoCollection<Document> collection = database.getCollection(collectionName);
        final Bson filter = query == null || query.isBlank()
                ? using : Filters.and(using, Filters.regex("title", Pattern.quote(query.trim()), "i"));
        final int total = Ints.saturatedCast(collection.countDocuments(filter));
        final List<SearchFilterUsage> usages = new ArrayList<>();
        collection.find(filter)
                .sort(SortOrder.fromString(order).toBsonSort(sort))
                .skip(perPage > 0 ? perPage * Math.max(0, page - 1) : 0)
                .limit(perPage)
                .forEach(document -> usages.add(new SearchFilterUsage(document.getObjectId("_id").toHexString(),
                        document.getString("title"), type)));
        // The pagination info gets this page's size as its count, while the total of all matches
        // is passed both there and as the response total.
        return PageListResponse.create(query, new PaginatedList.PaginationInfo(total, usages.size(), page, perPage),
                total, sort, order, usages, ATTRIBUTES);
    }
}
