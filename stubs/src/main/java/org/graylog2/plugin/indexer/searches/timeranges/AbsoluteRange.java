// Host stand-in: the time range between two fixed points in time.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public record AbsoluteRange(@JsonProperty("from") DateTime from, @JsonProperty("to") DateTime to) implements TimeRange {
    public static AbsoluteRange create(DateTime from, DateTime to) {
        return new AbsoluteRange(from, to);
    }

    @Override
    public DateTime getFrom() {
        return from;
    }

    @Override
    public DateTime getTo() {
        return to;
    }
}
