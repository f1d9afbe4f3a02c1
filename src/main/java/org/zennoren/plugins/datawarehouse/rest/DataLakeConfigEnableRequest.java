package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Turns Data Lake archiving on or off for the listed streams.
 */
public record DataLakeConfigEnableRequest(@JsonProperty("stream_ids") List<String> streamIds,
                                          @JsonProperty("enabled") boolean enabled) {
    public DataLakeConfigEnableRequest {
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
    }
}
