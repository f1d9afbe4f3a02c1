// Host stand-in: a search error of one query of a search.
package org.zennoren.plugins.views.search.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.views.search.Query;

public record QueryError(@JsonProperty("query") Query query, @JsonProperty("description") String description) implements SearchError {
}
