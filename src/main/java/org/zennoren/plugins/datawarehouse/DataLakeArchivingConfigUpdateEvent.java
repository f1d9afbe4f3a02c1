package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Posted on the cluster event bus after the archiving configurations of these streams changed.
 */
public record DataLakeArchivingConfigUpdateEvent(@JsonProperty("stream_ids") Set<String> streamIds) {
}
