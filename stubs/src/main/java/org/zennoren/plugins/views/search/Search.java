// Host stand-in: a search of the host's views: its queries.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public record Search(@JsonProperty("id") String id, @JsonProperty("queries") Set<Query> queries) {
    public Search {
        queries = queries == null ? Set.of() : queries;
    }
}
