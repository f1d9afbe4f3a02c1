// Host stand-in: the search type that lists events, with its own query string.
package org.zennoren.plugins.views.search.searchtypes.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.SearchType;

@JsonTypeName(EventList.NAME)
public record EventList(@JsonProperty("id") String id, @JsonProperty("query") @Nullable String queryString) implements SearchType {
    public static final String NAME = "events";
}
