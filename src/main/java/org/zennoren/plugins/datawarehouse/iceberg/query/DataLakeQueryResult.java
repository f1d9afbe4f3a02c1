package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

/**
 * Outcome of a data lake query: how it ended, the rows gathered, its errors and its statistics.
 */
public record DataLakeQueryResult(@JsonProperty("status") SearchJobStatus status,
                                  @JsonProperty("rows") List<DataLakeRow> rows,
                                  @JsonProperty("errors") Set<SearchError> errors,
                                  @JsonProperty("stats") ExecutionStats stats) {
    /**
     * A result without errors.
     */
    public DataLakeQueryResult(final SearchJobStatus status, final List<DataLakeRow> rows, final ExecutionStats stats) {
        this(status, rows, Set.of(), stats);
    }
}
