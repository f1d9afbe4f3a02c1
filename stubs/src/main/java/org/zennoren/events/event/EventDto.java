// Host stand-in: an event as stored in an events index of the search cluster.
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public record EventDto(@JsonProperty("id") String id,
                       @JsonProperty("event_definition_id") String eventDefinitionId,
                       @JsonProperty("timestamp") DateTime eventTimestamp,
                       @JsonProperty("timerange_start") @Nullable DateTime timerangeStart,
                       @JsonProperty("timerange_end") @Nullable DateTime timerangeEnd,
                       @JsonProperty("source_streams") List<String> sourceStreams,
                       @JsonProperty("message") String message,
                       @JsonProperty("fields") Map<String, String> fields,
                       @JsonProperty("associated_assets") Set<String> associatedAssets,
                       @JsonProperty("alert") boolean alert,
                       @JsonProperty("priority") long priority,
                       @JsonProperty("scores") Map<String, Double> scores) {
    public EventDto {
        // The scores are completed in place by their readers.
        scores = scores == null ? new HashMap<>() : new HashMap<>(scores);
        sourceStreams = sourceStreams == null ? List.of() : sourceStreams;
        fields = fields == null ? Map.of() : fields;
        associatedAssets = associatedAssets == null ? Set.of() : associatedAssets;
    }
}
