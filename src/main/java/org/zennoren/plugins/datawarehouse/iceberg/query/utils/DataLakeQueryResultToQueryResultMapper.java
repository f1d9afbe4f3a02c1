/*
 * Converts data lake rows, errors, a job status and optional execution stats into a QueryResult.
 * First it resolves the effective time range of the search type named by searchTypeId within the
 * query. That range is used in both the search-type result and the execution stats. The rows
 * become message summaries under that single search type id.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datawarehouse.common.search.DataLakeSearchResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datawarehouse.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

public class DataLakeQueryResultToQueryResultMapper {
    /**
     * Passes null stats, so the result carries QueryExecutionStats.empty().
     */
    public QueryResult toResult(List<DataLakeRow> rows, Query query, String searchTypeId, Set<SearchError> errors, SearchJobStatus searchJobStatus) {
        return toResult(rows, query, searchTypeId, errors, searchJobStatus, null);
    }

    public QueryResult toResult(List<DataLakeRow> rows, Query query, String searchTypeId, Set<SearchError> errors, SearchJobStatus searchJobStatus,
                                ExecutionStats dataLakeExecutionStats) {
        // Resolved even when rows is null, so the search type id must exist in the query, or an
        // IllegalStateException is thrown.
        TimeRange effectiveTimeRange = retrieveEffectiveTimeRange(searchTypeId, query);
        AbsoluteRange absoluteEffectiveTimeRange = AbsoluteRange.create(effectiveTimeRange.getFrom(), effectiveTimeRange.getTo());

        // Null rows give an empty search-type map. Otherwise the map has exactly one entry, keyed
        // by searchTypeId.
        return QueryResult.builder()
                .query(query)
                .errors(errors)
                .searchTypes(rows != null ? Map.of(searchTypeId, rowsToSearchTypeResult(rows, searchTypeId, absoluteEffectiveTimeRange)) : Map.of())
                .state(from(searchJobStatus))
                .executionStats(dataLakeExecutionStats == null ? QueryExecutionStats.empty() : createQueryExecutionStatsFrom(dataLakeExecutionStats, absoluteEffectiveTimeRange))
                .build();
    }

    /**
     * Only the duration from the data lake stats and the effective range are set on the built
     * stats.
     */
    QueryExecutionStats createQueryExecutionStatsFrom(ExecutionStats dataLakeExecutionStats, AbsoluteRange effectiveTimerange) {
        return QueryExecutionStats.builder()
                .duration(dataLakeExecutionStats.duration())
                .effectiveTimeRange(effectiveTimerange)
                .build();
    }

    /**
     * ERROR maps to FAILED and RUNNING to INCOMPLETE. Every other status, DONE included, maps to
     * COMPLETED.
     */
    QueryResult.State from(SearchJobStatus searchJobStatus) {
        QueryResult.State state;
        switch (searchJobStatus) {
            case ERROR -> state = QueryResult.State.FAILED;
            case RUNNING -> state = QueryResult.State.INCOMPLETE;
            default -> state = QueryResult.State.COMPLETED;
        }
        return state;
    }

    /**
     * totalResults is the number of rows passed in; e.g. 3 rows give 3. Each row's message map
     * becomes a summary with a null first argument and the fixed index name no-index.
     */
    SearchType.Result rowsToSearchTypeResult(List<DataLakeRow> rows, String searchTypeId, AbsoluteRange effectiveTimeRange) {
        return DataLakeSearchResult.Builder.create()
                .id(searchTypeId)
                .effectiveTimerange(effectiveTimeRange)
                .totalResults(rows.size())
                .messages(rows.stream()
                        .map(DataLakeRow::dataWarehouseMessage)
                        .map(map -> ResultMessageSummary.create(null, map, "no-index")).collect(Collectors.toList()))
                .build();
    }

    /**
     * Takes the first search type whose id equals searchTypeId and asks the query for its
     * effective range.
     */
    private TimeRange retrieveEffectiveTimeRange(String searchTypeId, Query query) {
        SearchType searchType = query.searchTypes()
                .stream()
                .filter(sType -> searchTypeId.equals(sType.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(String.format(Locale.US, "Search type (id = %s) expected to be part of the query (id = %s), but was not present there.", searchTypeId,
                        query.id())));
        return query.effectiveTimeRange(searchType);
    }
}
