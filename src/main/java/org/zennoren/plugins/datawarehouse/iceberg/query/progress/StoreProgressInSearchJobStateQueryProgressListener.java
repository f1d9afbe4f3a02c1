/*
 * Writes a running data lake query's partial rows into its search job's stored state, so that
 * readers of that state see rows before the query ends. A Guice assisted-inject factory supplies
 * the job id, query, search type id and request, while the state service and result mapper are
 * injected. Each progress call reads the job state anew and replaces its result with the mapped
 * rows, marked RUNNING.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.progress;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

/**
 * Stores the rows a running data lake query has gathered so far as the running result of its search
 * job's stored state. A job whose state is gone (e.g. reset) is left alone.
 */
public class StoreProgressInSearchJobStateQueryProgressListener implements QueryProgressListener {
    private final SearchJobStateService searchJobStateService;
    private final DataLakeQueryResultToQueryResultMapper resultMapper;
    /**
     * The id of the job state that is read and rewritten on every progress call.
     */
    private final String searchJobId;
    private final Query query;
    /**
     * Passed to the result mapper with the query, so the rows are filed under this search type in
     * the job's result.
     */
    private final String searchTypeId;

    @Inject
    public StoreProgressInSearchJobStateQueryProgressListener(final SearchJobStateService searchJobStateService,
                                                              final DataLakeQueryResultToQueryResultMapper resultMapper,
                                                              @Assisted("searchJobId") final String searchJobId,
                                                              @Assisted final Query query,
                                                              @Assisted("searchTypeId") final String searchTypeId,
                                                              @Assisted final DataLakeQueryRequest request) {
        this.searchJobStateService = searchJobStateService;
        this.resultMapper = resultMapper;
        this.searchJobId = searchJobId;
        this.query = query;
        this.searchTypeId = searchTypeId;
    }

    @Override
    public void onProgressChanged(final List<DataLakeRow> rows) {
        // The result is rebuilt from the whole list each time rather than appended to, so the
        // stored result always shows the latest list; a later call with fewer rows shrinks it.
        searchJobStateService.get(searchJobId).ifPresent(state -> searchJobStateService.update(state.toBuilder()
                .result(resultMapper.toResult(rows, query, searchTypeId, Set.of(), SearchJobStatus.RUNNING))
                .build()));
    }
}
