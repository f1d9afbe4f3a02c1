// Host stand-in: rereads the current title and query string of each referenced search filter from the
// "search_filters" collection; no host setting or feature flag fits turning it off, so it is always on.
package org.zennoren.plugins.views.search.searchfilters.db;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public class SearchFiltersReFetcher {
    public static final String SEARCH_FILTERS_COLLECTION_NAME = "search_filters";

    private final MongoCollection<Document> searchFilters;

    @Inject
    public SearchFiltersReFetcher(MongoConnection mongoConnection) {
        this.searchFilters = mongoConnection.getMongoDatabase().getCollection(SEARCH_FILTERS_COLLECTION_NAME);
    }

    public boolean turnedOn() {
        return true;
    }

    /** Inline filters, and referenced ones whose stored filter is gone, are kept as they are. */
    public List<UsedSearchFilter> reFetch(List<UsedSearchFilter> filters) {
        if (filters == null) {
            return null;
        }
        return filters.stream().map(this::reFetch).toList();
    }

    private UsedSearchFilter reFetch(UsedSearchFilter filter) {
        if (!(filter instanceof UsedSearchFilter.Referenced) || filter.id() == null || !ObjectId.isValid(filter.id())) {
            return filter;
        }
        final Document stored = searchFilters.find(MongoUtils.idEq(filter.id())).first();
        return stored == null ? filter
                : new UsedSearchFilter.Referenced(filter.id(), stored.getString("title"), stored.getString("queryString"));
    }
}
