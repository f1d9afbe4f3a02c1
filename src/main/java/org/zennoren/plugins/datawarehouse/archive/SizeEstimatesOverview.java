package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Estimated size of a retrieval: the rows and bytes per stream id and their totals.
 */
public record SizeEstimatesOverview(@JsonProperty("estimates") Map<String, StreamEstimate> estimates,
                                    @JsonProperty("total_rows") long totalRows,
                                    @JsonProperty("total_size") long totalSize) {

    public SizeEstimatesOverview {
        estimates = Map.copyOf(estimates);
    }

    public static SizeEstimatesOverview empty() {
        return new SizeEstimatesOverview(Map.of(), 0L, 0L);
    }

    /**
     * The totals of the given estimates.
     */
    public static SizeEstimatesOverview of(Map<String, StreamEstimate> estimates) {
        return new SizeEstimatesOverview(estimates,
                estimates.values().stream().mapToLong(StreamEstimate::rows).sum(),
                estimates.values().stream().mapToLong(StreamEstimate::size).sum());
    }

    /**
     * The rows of one stream's table in the retrieval's range, and the bytes of the files holding them.
     */
    public record StreamEstimate(@JsonProperty("rows") long rows,
                                 @JsonProperty("size") long size) {
    }
}
