// Host stand-in: the time range of the last number of seconds up to now; 0 is all time.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public record RelativeRange(@JsonProperty("range") int range) implements TimeRange {
    public static RelativeRange allTime() {
        return new RelativeRange(0);
    }

    @Override
    @JsonIgnore
    public DateTime getFrom() {
        return range == 0 ? new DateTime(0L, DateTimeZone.UTC) : getTo().minusSeconds(range);
    }

    @Override
    @JsonIgnore
    public DateTime getTo() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
