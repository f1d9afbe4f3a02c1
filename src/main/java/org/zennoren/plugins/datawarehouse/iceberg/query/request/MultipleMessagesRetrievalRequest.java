package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Asks to retrieve the given messages, all of them from the data lake of one stream.
 */
public record MultipleMessagesRetrievalRequest(@JsonProperty("stream_id") String streamId,
                                               @JsonProperty("messages") List<DataLakeMessage> messages) {
}
