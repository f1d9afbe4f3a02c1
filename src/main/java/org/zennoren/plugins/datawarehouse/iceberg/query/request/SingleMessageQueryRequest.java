package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Looks up one message with all its fields in a stream's data lake table, by its id and timestamp.
 *
 * @param timeout seconds the lookup may take, or null for the configured preview timeout
 */
public record SingleMessageQueryRequest(@JsonProperty("stream_id") String streamId,
                                        @JsonProperty("message_id") String messageId,
                                        @JsonProperty("timestamp") DateTime timestamp,
                                        @Nullable @JsonProperty("timeout") Long timeout) {
}
