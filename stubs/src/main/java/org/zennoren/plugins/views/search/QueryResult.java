// Host stand-in: the result of one query of a search job: its search types' results, errors, state and stats.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;

/**
 * Immutable result record whose compact constructor turns null search types and errors into empty
 * collections and null stats into QueryExecutionStats.empty(); state is left as given, so it may
 * be null.
 */
public record QueryResult(@JsonProperty("query") Query query,
                          @JsonProperty("execution_stats") QueryExecutionStats executionStats,
                          @JsonProperty("search_types") Map<String, SearchType.Result> searchTypes,
                          @JsonProperty("errors") Set<SearchError> errors,
                          @JsonProperty("state") State state) {
    public QueryResult {
        searchTypes = searchTypes == null ? Map.of() : searchTypes;
        errors = errors == null ? Set.of() : errors;
        executionStats = executionStats == null ? QueryExecutionStats.empty() : executionStats;
    }

    public enum State {
        COMPLETED, FAILED, INCOMPLETE
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().query(query).executionStats(executionStats).searchTypes(searchTypes).errors(errors).state(state);
    }

    public static class Builder {
        private Query query;
        private QueryExecutionStats executionStats;
        private Map<String, SearchType.Result> searchTypes;
        private Set<SearchError> errors;
        private State state;

        public Builder query(Query query) {
            this.query = query;
            return this;
        }

        public Builder executionStats(QueryExecutionStats executionStats) {
            this.executionStats = executionStats;
            return this;
        }

        public Builder searchTypes(Map<String, SearchType.Result> searchTypes) {
            this.searchTypes = searchTypes;
            return this;
        }

        public Builder errors(Set<SearchError> errors) {
            this.errors = errors;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }

        public QueryResult build() {
            return new QueryResult(query, executionStats, searchTypes, errors, state);
        }
    }
}
