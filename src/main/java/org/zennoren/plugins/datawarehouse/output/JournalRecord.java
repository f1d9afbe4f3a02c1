package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.plugin.Message;

/**
 * One message as the data lake journal keeps it: its id, its time in epoch milliseconds, its
 * other fields, the ids of the streams whose tables it goes to, whether the message was also
 * indexed, and its size in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record JournalRecord(@JsonProperty("message_id") String messageId,
                            @JsonProperty("timestamp") long timestamp,
                            @JsonProperty("fields") Map<String, Object> fields,
                            @JsonProperty("stream_ids") List<String> streamIds,
                            @JsonProperty("indexed") boolean indexed,
                            @JsonProperty("msg_size") long msgSize) {

    /**
     * The record of a message for the given streams; the fields leave out the id and timestamp,
     * which the record holds on their own.
     */
    public static JournalRecord create(Message message, Collection<String> streamIds, boolean indexed, long msgSize) {
        final Map<String, Object> fields = new LinkedHashMap<>(message.getFields());
        fields.remove("_id");
        fields.remove("timestamp");
        return new JournalRecord(message.getId(), message.getTimestamp().getMillis(), fields, List.copyOf(streamIds), indexed, msgSize);
    }
}
