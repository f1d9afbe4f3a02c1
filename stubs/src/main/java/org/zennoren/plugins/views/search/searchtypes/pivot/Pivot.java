// Host stand-in: the search type aggregating messages (type "pivot"): the series of the messages of each row value.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

@JsonTypeName(Pivot.NAME)
public record Pivot(@JsonProperty("id") String id,
                    @JsonProperty("row_groups") List<Values> rowGroups,
                    @JsonProperty("series") List<SeriesSpec> series,
                    @JsonProperty("query") Optional<BackendQuery> query,
                    @JsonProperty("timerange") Optional<DerivedTimeRange> timerange) implements SearchType {
    public static final String NAME = "pivot";

    public Pivot {
        rowGroups = rowGroups == null ? List.of() : rowGroups;
        series = series == null ? List.of() : series;
        query = query == null ? Optional.empty() : query;
        timerange = timerange == null ? Optional.empty() : timerange;
    }
}
