// Host stand-in: the operators of the host's list search queries.
package org.graylog2.search;

import com.mongodb.client.model.Filters;

import org.joda.time.DateTime;

public final class SearchQueryOperators {
    public static final SearchQueryOperator REGEXP = new SearchQueryOperator.Regexp();
    public static final SearchQueryOperator EQUALS = (field, value) -> Filters.eq(field, bsonValue(value));
    public static final SearchQueryOperator GREATER_EQUALS = (field, value) -> Filters.gte(field, bsonValue(value));
    public static final SearchQueryOperator LESS = (field, value) -> Filters.lt(field, bsonValue(value));

    private SearchQueryOperators() {
    }

    /** Dates are stored as BSON dates. */
    private static Object bsonValue(Object value) {
        return value instanceof DateTime date ? date.toDate() : value;
    }
}
