// Host stand-in: a search job as the REST API shows it: who runs it, its execution state, errors and results by query id.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobExecutionState;
import org.zennoren.plugins.views.search.jobs.SearchJobState;

public record SearchJobDTO(@JsonProperty("id") String id,
                           @JsonProperty("search_id") String searchId,
                           @JsonProperty("owner") String owner,
                           @JsonProperty("execution") SearchJobExecutionState execution,
                           @JsonProperty("errors") Set<SearchError> errors,
                           @JsonProperty("results") Map<String, QueryResult> results) {
    public static SearchJobDTO fromSearchJobState(SearchJobState state) {
        final Map<String, QueryResult> results = state.result() == null || state.result().query() == null
                ? Map.of()
                : Map.of(state.result().query().id(), state.result());
        return new SearchJobDTO(state.id(), state.searchId(), state.owner(), SearchJobExecutionState.of(state), state.errors(), results);
    }

    /** This job with each search type result's messages cut to the given page (1-based). */
    public SearchJobDTO withResultsLimitedTo(int page, int perPage) {
        final Map<String, QueryResult> limited = new LinkedHashMap<>();
        results.forEach((queryId, result) -> {
            final Map<String, SearchType.Result> searchTypes = new LinkedHashMap<>();
            result.searchTypes().forEach((searchTypeId, searchTypeResult) ->
                    searchTypes.put(searchTypeId, searchTypeResult.withLimitedResults(page, perPage)));
            limited.put(queryId, result.toBuilder().searchTypes(searchTypes).build());
        });
        return new SearchJobDTO(id, searchId, owner, execution, errors, limited);
    }
}
