// Host stand-in: how long a query ran and the time range it covered.
package org.zennoren.plugins.views.search.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;

public record QueryExecutionStats(@JsonProperty("duration") long duration,
                                  @JsonProperty("effective_timerange") @Nullable AbsoluteRange effectiveTimeRange) {
    /** Stats of a query that recorded none. */
    public static QueryExecutionStats empty() {
        return new QueryExecutionStats(0, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long duration;
        private AbsoluteRange effectiveTimeRange;

        /** The duration in milliseconds. */
        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder effectiveTimeRange(AbsoluteRange effectiveTimeRange) {
            this.effectiveTimeRange = effectiveTimeRange;
            return this;
        }

        public QueryExecutionStats build() {
            return new QueryExecutionStats(duration, effectiveTimeRange);
        }
    }
}
