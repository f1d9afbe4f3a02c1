// Host stand-in: the operators of the host's list search queries.
package org.graylog2.search;

import com.mongodb.client.model.Filters;

import org.bson.conversions.Bson;

public interface SearchQueryOperator {
    Bson buildBson(String field, Object value);

    /** Matches the value as a case-insensitive regular expression. */
    class Regexp implements SearchQueryOperator {
        @Override
        public Bson buildBson(String field, Object value) {
            return Filters.regex(field, String.valueOf(value), "i");
        }
    }
}
