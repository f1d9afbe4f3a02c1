package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One message as the data lake journal keeps it. What the journal reader needs of it: whether
 * the message was also indexed, and its size in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record JournalRecord(@JsonProperty("indexed") boolean indexed,
                            @JsonProperty("msg_size") long msgSize) {
}
