// Host stand-in: turns a list page's query text and filters into a MongoDB query over the entity's attributes.
package org.graylog2.database.filtering;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.rest.resources.entities.EntityAttribute;

public class DbQueryCreator {
    private final String defaultField;
    private final Map<String, EntityAttribute> attributes;

    public DbQueryCreator(String defaultField, List<EntityAttribute> attributes) {
        this.defaultField = defaultField;
        this.attributes = attributes.stream().collect(Collectors.toMap(EntityAttribute::id, a -> a));
    }

    /**
     * Query terms are "field:value" for a searchable attribute, else text matched in the default field;
     * filters are "field:value" for a filterable attribute. Every part must match.
     */
    public Bson createDbQuery(List<String> filters, String query) {
        final List<Bson> parts = new ArrayList<>();
        if (query != null && !query.isBlank()) {
            for (String term : query.trim().split("\\s+")) {
                final String[] fieldAndValue = term.split(":", 2);
                final EntityAttribute attribute = fieldAndValue.length == 2 ? attributes.get(fieldAndValue[0]) : null;
                if (attribute != null && attribute.searchable()) {
                    parts.add(contains(attribute.id(), fieldAndValue[1]));
                } else {
                    parts.add(contains(defaultField, term));
                }
            }
        }
        if (filters != null) {
            for (String filter : filters) {
                final String[] fieldAndValue = filter.split(":", 2);
                final EntityAttribute attribute = attributes.get(fieldAndValue[0]);
                if (fieldAndValue.length == 2 && attribute != null && attribute.filterable()) {
                    parts.add(Filters.eq(attribute.id(), fieldAndValue[1]));
                }
            }
        }
        return parts.isEmpty() ? new Document() : Filters.and(parts);
    }

    private static Bson contains(String field, String text) {
        return Filters.regex(field, Pattern.quote(text), "i");
    }
}
