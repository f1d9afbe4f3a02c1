// Host stand-in: the event that the host posts on its event bus when a stream was deleted.
package org.graylog2.streams.events;

import com.fasterxml.jackson.annotation.JsonProperty;

public record StreamDeletedEvent(@JsonProperty("stream_id") String streamId) {
}
