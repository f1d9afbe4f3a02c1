package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Estimated size of a retrieval: bytes per stream id and their total.
 */
public record SizeEstimatesOverview(@JsonProperty("estimates") Map<String, Long> estimates,
                                    @JsonProperty("total_size") long totalSize) {

    public SizeEstimatesOverview {
        estimates = Map.copyOf(estimates);
    }

    public static SizeEstimatesOverview empty() {
        return new SizeEstimatesOverview(Map.of(), 0L);
    }
}
