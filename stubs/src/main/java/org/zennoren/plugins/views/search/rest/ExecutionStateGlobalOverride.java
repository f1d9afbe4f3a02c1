// Host stand-in: what a search run overrides in every query and search type, here the time range.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record ExecutionStateGlobalOverride(@JsonProperty("timerange") Optional<TimeRange> timerange) {
    public ExecutionStateGlobalOverride {
        timerange = timerange == null ? Optional.empty() : timerange;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private TimeRange timerange;

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public ExecutionStateGlobalOverride build() {
            return new ExecutionStateGlobalOverride(Optional.ofNullable(timerange));
        }
    }
}
