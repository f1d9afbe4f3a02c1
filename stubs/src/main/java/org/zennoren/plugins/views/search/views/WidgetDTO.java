// Host stand-in: a widget of a view: its type, the query, filters, time range and streams it narrows its search by,
// and its type's own settings (such as the fields a message table shows).
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public record WidgetDTO(@JsonProperty("id") String id,
                        @JsonProperty("type") String type,
                        @JsonProperty("query") Optional<BackendQuery> query,
                        @JsonProperty("filters") List<UsedSearchFilter> filters,
                        @JsonProperty("timerange") Optional<TimeRange> timerange,
                        @JsonProperty("streams") Set<String> streams,
                        @JsonProperty("config") Map<String, Object> config) {
    public WidgetDTO {
        query = query == null ? Optional.empty() : query;
        filters = filters == null ? List.of() : filters;
        timerange = timerange == null ? Optional.empty() : timerange;
        streams = streams == null ? Set.of() : streams;
        config = config == null ? Map.of() : config;
    }
}
