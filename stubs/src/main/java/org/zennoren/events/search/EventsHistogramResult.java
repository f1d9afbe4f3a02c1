// Host stand-in: events and alerts counted per interval of a time range.
package org.zennoren.events.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;

public record EventsHistogramResult(@JsonProperty("buckets") EventsBuckets buckets) {
    public record EventsBuckets(@JsonProperty("events") List<Bucket> events, @JsonProperty("alerts") List<Bucket> alerts) {
    }

    public record Bucket(@JsonProperty("start_date") ZonedDateTime startDate, @JsonProperty("count") long count) {
    }
}
