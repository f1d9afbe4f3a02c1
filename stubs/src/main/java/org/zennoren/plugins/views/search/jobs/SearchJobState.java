// Host stand-in: the stored state of a search job (collection "search_job_states"): owner, status, progress, errors, result.
package org.zennoren.plugins.views.search.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.errors.SearchError;

public record SearchJobState(@Id @JsonProperty("id") String id,
                             @JsonProperty("search_id") String searchId,
                             @JsonProperty("owner") String owner,
                             @JsonProperty("executing_node") @Nullable String executingNodeId,
                             @JsonProperty("query") @Nullable Query query,
                             @JsonProperty("status") SearchJobStatus status,
                             @JsonProperty("progress") int progress,
                             @JsonProperty("errors") Set<SearchError> errors,
                             @JsonProperty("result") @Nullable QueryResult result,
                             @JsonProperty("created_at") DateTime createdAt,
                             @JsonProperty("updated_at") DateTime updatedAt) {
    public SearchJobState {
        errors = errors == null ? Set.of() : errors;
    }

    /** The state of a job that has just started running the given query. */
    public static SearchJobState createNewJob(SearchJobIdentifier identifier, Query query) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return new SearchJobState(identifier.id(), identifier.searchId(), identifier.owner(), identifier.executingNodeId(),
                query, SearchJobStatus.RUNNING, 0, Set.of(), null, now, now);
    }

    /** The given state, finished with the given result. */
    public static SearchJobState createDoneJobFrom(SearchJobState state, QueryResult result) {
        // The job's errors become the result's errors, replacing any added before, and progress
        // jumps to 100 whatever it was.
        return state.toBuilder().status(SearchJobStatus.DONE).progress(100).errors(result.errors()).result(result).build();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final SearchJobState source;
        private SearchJobStatus status;
        private int progress;
        private Set<SearchError> errors;
        private QueryResult result;

        private Builder(SearchJobState source) {
            this.source = source;
            this.status = source.status();
            this.progress = source.progress();
            this.errors = source.errors();
            this.result = source.result();
        }

        public Builder status(SearchJobStatus status) {
            this.status = status;
            return this;
        }

        public Builder progress(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder errors(Set<SearchError> errors) {
            this.errors = errors;
            return this;
        }

        public Builder result(QueryResult result) {
            this.result = result;
            return this;
        }

        /**
         * Only status, progress, errors and result can change; id, owner, query and both
         * timestamps come from the source, so updatedAt stays until SearchJobStateService.update
         * restamps it.
         */
        public SearchJobState build() {
            return new SearchJobState(source.id(), source.searchId(), source.owner(), source.executingNodeId(), source.query(),
                    status, progress, errors, result, source.createdAt(), source.updatedAt());
        }
    }
}
