// Host stand-in: a reason why a search cannot run.
package org.zennoren.plugins.views.search.errors;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A "type" property names the subtype: search_type, query or simple.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = SearchTypeError.class, name = "search_type"),
        @JsonSubTypes.Type(value = QueryError.class, name = "query"),
        @JsonSubTypes.Type(value = SimpleSearchError.class, name = "simple")})
public interface SearchError {
    @JsonProperty("description")
    String description();
}
