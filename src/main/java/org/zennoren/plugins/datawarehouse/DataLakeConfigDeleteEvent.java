package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted on the cluster event bus after a stream's archiving configuration was deleted.
 */
public record DataLakeConfigDeleteEvent(@JsonProperty("stream_id") String streamId,
                                        @JsonProperty("config_id") String configId) {
}
