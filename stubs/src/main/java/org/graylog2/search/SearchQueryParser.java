// Host stand-in: parses the host's list search queries ("field:value" terms and bare terms) into MongoDB queries.
package org.graylog2.search;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SearchQueryParser {
    public static final SearchQueryOperator DEFAULT_OPERATOR = SearchQueryOperators.EQUALS;
    public static final SearchQueryOperator DEFAULT_STRING_OPERATOR = SearchQueryOperators.REGEXP;

    private final String defaultField;
    private final Map<String, SearchQueryField> allowedFields;

    public SearchQueryParser(String defaultField, Map<String, SearchQueryField> allowedFields) {
        this.defaultField = defaultField;
        this.allowedFields = allowedFields;
    }

    /**
     * A term "field:value" of an allowed field asks that field for a value of its type; any other term asks the
     * default field for the whole term.
     */
    public SearchQuery parse(String query) {
        final Multimap<String, FieldValue> queryMap = LinkedHashMultimap.create();
        if (query != null && !query.isBlank()) {
            // Splits at every space, even inside quotes; the host keeps a quoted value with spaces
            // whole and takes double quotes too.
            for (String term : query.trim().split("\\s+")) {
                final String[] fieldAndValue = term.split(":", 2);
                final SearchQueryField field = fieldAndValue.length == 2 ? allowedFields.get(fieldAndValue[0]) : null;
                if (field != null && fieldAndValue[1].length() > 1 && fieldAndValue[1].startsWith("'") && fieldAndValue[1].endsWith("'")) {
                    // 'A,B' asks for A or B.
                    for (String value : fieldAndValue[1].substring(1, fieldAndValue[1].length() - 1).split(",")) {
                        queryMap.put(fieldAndValue[0], value(field.fieldType(), value));
                    }
                } else if (field != null) {
                    queryMap.put(fieldAndValue[0], value(field.fieldType(), fieldAndValue[1]));
                } else {
                    queryMap.put(defaultField, new FieldValue(term, DEFAULT_STRING_OPERATOR));
                }
            }
        }
        return new SearchQuery(queryMap, defaultField, allowedFields);
    }

    /**
     * Numbers and dates only compare for equality here; the host also reads operators such as ">="
     * or "<" before a value.
     */
    private static FieldValue value(SearchQueryField.Type type, String value) {
        return switch (type) {
            case STRING -> new FieldValue(value, DEFAULT_STRING_OPERATOR);
            case OBJECT_ID -> new FieldValue(ObjectId.isValid(value) ? new ObjectId(value) : value, DEFAULT_OPERATOR);
            case INT -> new FieldValue(Integer.parseInt(value), DEFAULT_OPERATOR);
            case LONG -> new FieldValue(Long.parseLong(value), DEFAULT_OPERATOR);
            case BOOLEAN -> new FieldValue(Boolean.parseBoolean(value), DEFAULT_OPERATOR);
            case DATE -> new FieldValue(new DateTime(value, DateTimeZone.UTC), DEFAULT_OPERATOR);
        };
    }

    /**
     * No negation flag, unlike the host's; a leading "-" is never read as not.
     */
    public static class FieldValue {
        private final Object value;
        private final SearchQueryOperator operator;

        public FieldValue(Object value, SearchQueryOperator operator) {
            this.value = value;
            this.operator = operator;
        }

        public Object getValue() {
            return value;
        }

        public SearchQueryOperator getOperator() {
            return operator;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
