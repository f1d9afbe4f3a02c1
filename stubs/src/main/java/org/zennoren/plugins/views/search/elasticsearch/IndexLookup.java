// Host stand-in: the indices that hold the messages of streams; the events stream ("000000000000000000000002") and
// the system events stream ("000000000000000000000003") write to the events indices of the search cluster stand-in.
package org.zennoren.plugins.views.search.elasticsearch;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.standin.SearchCluster;

public class IndexLookup {
    private static final Map<String, String> STREAM_INDEX_PREFIXES = Map.of(
            "000000000000000000000002", SearchCluster.EVENT_INDEX_PREFIX,
            "000000000000000000000003", SearchCluster.SYSTEM_EVENT_INDEX_PREFIX);

    private final SearchCluster searchCluster;

    @Inject
    public IndexLookup(SearchCluster searchCluster) {
        this.searchCluster = searchCluster;
    }

    public Set<String> indexNamesForStreamsInTimeRange(Set<String> streamIds, TimeRange timeRange) {
        return streamIds.stream()
                .map(streamId -> STREAM_INDEX_PREFIXES.getOrDefault(streamId, SearchCluster.MESSAGE_INDEX_PREFIX))
                .flatMap(prefix -> searchCluster.indices(prefix).stream())
                .collect(Collectors.toSet());
    }
}
