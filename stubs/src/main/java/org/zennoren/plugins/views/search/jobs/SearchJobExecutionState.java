// Host stand-in: the short form of a search job's state: status, progress and when it last changed.
package org.zennoren.plugins.views.search.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public record SearchJobExecutionState(@JsonProperty("status") SearchJobStatus status,
                                      @JsonProperty("progress") int progress,
                                      @JsonProperty("last_updated") DateTime lastUpdated) {
    public static SearchJobExecutionState of(SearchJobState state) {
        return new SearchJobExecutionState(state.status(), state.progress(), state.updatedAt());
    }
}
