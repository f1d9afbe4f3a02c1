// Host stand-in: one query of a search, with its time range and the search types it fills.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

public record Query(@JsonProperty("id") String id,
                   @JsonProperty("search_types") Set<SearchType> searchTypes,
                   @JsonProperty("timerange") @Nullable TimeRange timerange) {
    public Query {
        searchTypes = searchTypes == null ? Set.of() : searchTypes;
    }

    public Query(String id, Set<SearchType> searchTypes) {
        this(id, searchTypes, null);
    }

    /** The search type's own time range where it has one, else the query's; a query without a time range covers all time. */
    public TimeRange effectiveTimeRange(SearchType searchType) {
        return searchType.timerange()
                .map(DerivedTimeRange::value)
                .orElseGet(() -> timerange == null ? RelativeRange.allTime() : timerange);
    }
}
