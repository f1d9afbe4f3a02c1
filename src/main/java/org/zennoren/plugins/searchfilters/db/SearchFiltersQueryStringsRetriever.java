package org.zennoren.plugins.searchfilters.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.utils.MongoUtils;

/**
 * Reads the query strings of stored search filters.
 */
public class SearchFiltersQueryStringsRetriever {
    private final MongoCollection<Document> collection;

    public SearchFiltersQueryStringsRetriever(MongoCollection<Document> collection) {
        this.collection = collection;
    }

    /** The query strings of the filters with these ids; unknown ids and filters without one add nothing. */
    public Set<String> retrieveQueryFilters(Set<String> searchFiltersIds) {
        final Set<ObjectId> ids = searchFiltersIds.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toSet());
        return MongoUtils.stream(collection.find(Filters.in("_id", ids)).projection(Projections.include("queryString")))
                .map(document -> document.getString("queryString"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
