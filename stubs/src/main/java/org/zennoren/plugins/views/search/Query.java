// Host stand-in: one query of a search, with the search types it fills.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public record Query(@JsonProperty("id") String id, @JsonProperty("search_types") Set<SearchType> searchTypes) {
    public Query {
        searchTypes = searchTypes == null ? Set.of() : searchTypes;
    }
}
