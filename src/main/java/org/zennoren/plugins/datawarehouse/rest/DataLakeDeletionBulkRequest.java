package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The streams whose archived data a deletion job removes.
 */
public record DataLakeDeletionBulkRequest(@JsonProperty("stream_ids") List<String> streamIds) {
    public DataLakeDeletionBulkRequest {
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
    }
}
