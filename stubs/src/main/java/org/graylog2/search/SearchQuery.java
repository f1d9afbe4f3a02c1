// Host stand-in: a parsed list search query: the values asked for each field, and their MongoDB query.
package org.graylog2.search;

import com.google.common.collect.Multimap;
import com.mongodb.client.model.Filters;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public class SearchQuery {
    private final Multimap<String, SearchQueryParser.FieldValue> queryMap;
    private final String defaultField;
    private final Map<String, SearchQueryField> fields;

    SearchQuery(Multimap<String, SearchQueryParser.FieldValue> queryMap, String defaultField, Map<String, SearchQueryField> fields) {
        this.queryMap = queryMap;
        this.defaultField = defaultField;
        this.fields = fields;
    }

    public Multimap<String, SearchQueryParser.FieldValue> getQueryMap() {
        return queryMap;
    }

    /** The values of one field are ORed, the fields ANDed; no term matches everything. */
    public Bson toBson() {
        final List<Bson> parts = queryMap.asMap().entrySet().stream().map(entry -> {
            final SearchQueryField field = fields.getOrDefault(entry.getKey(), SearchQueryField.create(defaultField));
            final Collection<SearchQueryParser.FieldValue> values = entry.getValue();
            final List<Bson> matches = values.stream().map(value -> value.getOperator().buildBson(field.dbField(), value.getValue())).toList();
            return matches.size() == 1 ? matches.get(0) : Filters.or(matches);
        }).toList();
        return parts.isEmpty() ? new Document() : parts.size() == 1 ? parts.get(0) : Filters.and(parts);
    }
}
