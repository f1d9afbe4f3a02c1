/*
 * Wraps a DataLakeQueryService so that each query is tracked as a stored search job state. query
 * first creates and stores a new job state for the search job and query, then delegates to the
 * wrapped service. storeJobState then builds the final state from the result's status, rows,
 * errors and stats through the result mapper, and copies the errors onto the SearchJob. If the
 * delegate or the storing step throws, the state is updated to ERROR with the exception message
 * and the exception is rethrown, so callers still see the failure.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.servicedecorators;

import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.errors.SimpleSearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to define the preparation and storage of the {@link org.zennoren.plugins.views.search.jobs.SearchJobState} to use the Data Lake search querying
 */
class JobStoringDataLakeQueryServiceDecorator implements DataLakeQueryServiceDecorator {
    private static final Logger LOG = LoggerFactory.getLogger(JobStoringDataLakeQueryServiceDecorator.class);

    private final DataLakeQueryService decoratedService;
    private final SearchJobStateService searchJobStateService;
    private final DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper;

    /**
     * Creates a new instance of this class
     *
     * @param decoratedService                    the underlying {@link DataLakeQueryService} service to use for the actual query execution,
     *                                            which cross-cutting logic is applied
     * @param searchJobStateService               the {@link SearchJobStateService} service that provides means to store the {@link org.zennoren.plugins.views.search.jobs.SearchJobState}
     * @param dataLakeQueryResultToQueryResultMapper the {@link DataLakeQueryResultToQueryResultMapper} service for mapping {@link DataLakeQueryResult}
     *                                            to {@link org.zennoren.plugins.views.search.QueryResult}, which contains all the information required for {@link org.zennoren.plugins.views.search.jobs.SearchJobState}
     */
    JobStoringDataLakeQueryServiceDecorator(DataLakeQueryService decoratedService,
                                            SearchJobStateService searchJobStateService,
                                            DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper) {
        this.decoratedService = decoratedService;
        this.searchJobStateService = searchJobStateService;
        this.dataLakeQueryResultToQueryResultMapper = dataLakeQueryResultToQueryResultMapper;
    }

    @Override
    public DataLakeQueryResult query(DataLakeQueryRequest request, SearchJob searchJob, Query associatedSearchApiQuery, String associatedSearchTypeId) throws NotFoundException {
        // The state is created before the delegate runs, so a failure below has a stored record to
        // update. The instance returned by create, not the one passed in, is the base for every
        // later update.
        final var searchJobState = searchJobStateService.create(SearchJobState.createNewJob(searchJob.getSearchJobIdentifier(), associatedSearchApiQuery));
        try {
            final var result = decoratedService.query(request, searchJob, associatedSearchApiQuery, associatedSearchTypeId);
            storeJobState(searchJob, associatedSearchApiQuery, associatedSearchTypeId, result, searchJobState);
            return result;
        } catch (RuntimeException | NotFoundException ex) {
            // Also reached when storeJobState throws after a successful query. In that case the
            // stored state is replaced by this ERROR state.
            LOG.error("Unexpected exception while querying Data Lake", ex);
            // The error text is only the exception message; the stack trace goes to the log line
            // above.
            final var unexpectedError = new SimpleSearchError(ex.getMessage(), true);
            searchJobStateService.update(searchJobState.toBuilder()
                    .status(SearchJobStatus.ERROR)
                    .errors(Set.of(unexpectedError))
                    .progress(100)
                    .build());
            // The error is recorded on the in-memory search job as well as on the stored state.
            // The original exception is then rethrown unchanged.
            searchJob.addError(unexpectedError);
            throw ex;
        }
    }

    /**
     * Chooses how the final state is built from result.status(). DONE stores a done state with no
     * errors. ERROR and every other status store progress 100 with the result's errors, and copy
     * those errors onto the search job.
     */
    private void storeJobState(SearchJob searchJob, Query associatedSearchApiQuery, String associatedSearchTypeId, DataLakeQueryResult result, SearchJobState searchJobState) {
        switch (result.status()) {
            // Rows are passed even when null; the mapper then builds a result with an empty
            // search-type map.
            case DONE -> searchJobStateService.update(SearchJobState.createDoneJobFrom(
                    searchJobState,
                    dataLakeQueryResultToQueryResultMapper.toResult(result.rows(), associatedSearchApiQuery, associatedSearchTypeId, Set.of(), SearchJobStatus.DONE, result.stats())));
            case ERROR -> {
                var builder = searchJobState.toBuilder()
                        .status(SearchJobStatus.ERROR)
                        .errors(result.errors())
                        .progress(100);
                // With ERROR, partial rows are attached only when there is at least one. A null or
                // empty list leaves the state without a result.
                if (result.rows() != null && !result.rows().isEmpty()) {
                    builder = builder
                            .result(dataLakeQueryResultToQueryResultMapper.toResult(result.rows(), associatedSearchApiQuery, associatedSearchTypeId, result.errors(), SearchJobStatus.ERROR, result.stats()));
                }
                searchJobStateService.update(builder.build());
                result.errors().forEach(searchJob::addError);
            }
            // Covers every status other than DONE and ERROR, such as RUNNING. That status is
            // stored as is, while progress is still set to 100.
            default -> {
                var builder = searchJobState.toBuilder()
                        .status(result.status())
                        .errors(result.errors())
                        .progress(100);
                // Unlike the ERROR branch, an empty row list is attached here. Zero rows therefore
                // give a result whose search type reports zero total results.
                if (result.rows() != null) {
                    builder = builder
                            .result(dataLakeQueryResultToQueryResultMapper.toResult(result.rows(), associatedSearchApiQuery, associatedSearchTypeId, result.errors(), result.status(), result.stats()));
                }
                searchJobStateService.update(builder.build());
                result.errors().forEach(searchJob::addError);
            }
        }
    }
}
