// Host stand-in: the time range a search type sets for itself, in place of its query's.
package org.zennoren.plugins.views.search.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record DerivedTimeRange(@JsonValue TimeRange value) {
    @JsonCreator
    public static DerivedTimeRange of(TimeRange value) {
        return new DerivedTimeRange(value);
    }
}
