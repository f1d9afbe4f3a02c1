// Host stand-in: a search of the host's views (collection "searches"): its queries, its parameters and its owner.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record Search(@Id @ObjectId @JsonProperty("id") String id,
                     @JsonProperty("queries") Set<Query> queries,
                     @JsonProperty("parameters") Set<Parameter> parameters,
                     @JsonProperty("owner") @Nullable String owner) {
    public Search {
        queries = queries == null ? Set.of() : queries;
        parameters = parameters == null ? Set.of() : parameters;
    }

    public Search(String id, Set<Query> queries) {
        this(id, queries, Set.of(), null);
    }
}
