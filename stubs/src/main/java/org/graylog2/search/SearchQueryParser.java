// Host stand-in: parses the host's list search queries ("field:value" terms and bare terms) into MongoDB queries.
package org.graylog2.search;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SearchQueryParser {
    public static final SearchQueryOperator DEFAULT_STRING_OPERATOR = new SearchQueryOperator.Regexp();

    private final String defaultField;
    private final Map<String, SearchQueryField> allowedFields;

    public SearchQueryParser(String defaultField, Map<String, SearchQueryField> allowedFields) {
        this.defaultField = defaultField;
        this.allowedFields = allowedFields;
    }

    /**
     * A term "field:value" of an allowed field matches that field with a value of its type; any other term is
     * matched in the default field. The values of one field are ORed, the fields ANDed.
     */
    public SearchQuery parse(String query) {
        final Map<SearchQueryField, List<Bson>> byField = new LinkedHashMap<>();
        if (query != null && !query.isBlank()) {
            for (String term : query.trim().split("\\s+")) {
                final String[] fieldAndValue = term.split(":", 2);
                final SearchQueryField field = fieldAndValue.length == 2 ? allowedFields.get(fieldAndValue[0]) : null;
                if (field != null) {
                    byField.computeIfAbsent(field, f -> new ArrayList<>()).add(match(field, fieldAndValue[1]));
                } else {
                    byField.computeIfAbsent(SearchQueryField.create(defaultField), f -> new ArrayList<>())
                            .add(DEFAULT_STRING_OPERATOR.buildBson(defaultField, term));
                }
            }
        }
        final List<Bson> parts = byField.values().stream().map(values -> values.size() == 1 ? values.get(0) : Filters.or(values)).toList();
        return new SearchQuery(parts.isEmpty() ? new Document() : parts.size() == 1 ? parts.get(0) : Filters.and(parts));
    }

    private static Bson match(SearchQueryField field, String value) {
        return switch (field.fieldType()) {
            case STRING -> DEFAULT_STRING_OPERATOR.buildBson(field.dbField(), value);
            case OBJECT_ID -> Filters.eq(field.dbField(), ObjectId.isValid(value) ? new ObjectId(value) : value);
            case INT -> Filters.eq(field.dbField(), Integer.parseInt(value));
            case LONG -> Filters.eq(field.dbField(), Long.parseLong(value));
            case BOOLEAN -> Filters.eq(field.dbField(), Boolean.parseBoolean(value));
            case DATE -> Filters.eq(field.dbField(), new DateTime(value, DateTimeZone.UTC).toDate());
        };
    }
}
