/*
 * Runs Data Lake preview queries against a stream's Iceberg table. It plans files with a filter
 * expression, reads them in the order set by FileScanTaskUtils' comparator, and merges each file's
 * rows into one sorted page capped at the limit. Both public entry points feed the private query:
 * a single-message lookup reads all fields with limit 1, and a search-job request uses selected
 * fields, a searchAfter cursor and a progress listener. The private query enforces a deadline,
 * stops on interruption or cancellation, and turns failures into CANCELLED, TIMEOUT or ERROR
 * results that carry the rows merged so far. icebergIterableToRows evaluates each record against
 * the expression, applies the in-memory filters, maps it and caps the rows taken per file.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.google.common.collect.Streams;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergReaderFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.InMemoryFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datawarehouse.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datawarehouse.iceberg.query.fields.IcebergRecordToRowMapper;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.NoOpQueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataLakePreviewFilterExpressionCreator;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.FileScanTaskUtils;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.PageMerger;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.errors.SimpleSearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.exception.AbortedException;

@Singleton
@Named("DataLakeNativeIcebergTableScanQueryService")
public class DataLakeNativeIcebergTableScanQueryService implements DataLakeQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeNativeIcebergTableScanQueryService.class);
    /**
     * Used as the log message on both error paths: the catch-all in the public query and the IO or
     * runtime catch in the private one.
     */
    static final String DATA_LAKE_READ_ERR_MSG = "Error reading data from Data Lake";

    public static final String DATA_LAKE_NATIVE_ICEBERG_QUERY_SERVICE = "DataLakeNativeIcebergTableScanQueryService";
    public static final String QUERY_TIMEOUT_MSG = "Query took too long: Data Lake Preview timeout exceeded.";

    private final DataLakeStreamTableProvider streamTableProvider;
    private final IcebergRecordToRowMapper recordToRowMapper;
    private final DataLakePreviewFilterExpressionCreator filterExpressionCreator;
    private final FileScanTaskUtils fileScanTaskUtils;
    private final PageMerger pageMerger;
    /**
     * Configured fallback deadline, applied only when a request carries no timeout of its own.
     */
    private final Duration timeout;
    private final QueryProgressListenerFactory queryProgressListenerFactory;

    @Inject
    public DataLakeNativeIcebergTableScanQueryService(final DataLakeStreamTableProvider streamTableProvider,
            final IcebergRecordToRowMapper recordToRowMapper,
            final FileScanTaskUtils fileScanTaskUtils,
            final DataLakePreviewFilterExpressionCreator filterExpressionCreator,
            final PageMerger pageMerger,
            final QueryProgressListenerFactory queryProgressListenerFactory,
            @Named("data_warehouse_preview_query_timeout") final Duration timeout) {
        this.streamTableProvider = streamTableProvider;
        this.recordToRowMapper = recordToRowMapper;
        this.fileScanTaskUtils = fileScanTaskUtils;
        this.filterExpressionCreator = filterExpressionCreator;
        this.pageMerger = pageMerger;
        this.timeout = timeout;
        this.queryProgressListenerFactory = queryProgressListenerFactory;
    }

    /**
     * Both sides of the comparison are UTC, since the private query also computes timeoutAt from a
     * UTC start. The check runs only between files and after opening a file, so a single long read
     * can overrun the deadline before it is noticed.
     */
    void checkIfTimeoutExceeded(
            final LocalDateTime timeoutAt) throws QueryTimeoutException {
        if (LocalDateTime.now(ZoneId.of("UTC")).isAfter(timeoutAt)) {
            LOG.warn( "Query took too long: Data Lake Preview timeout exceeded.");
            throw new QueryTimeoutException("Query took too long: Data Lake Preview timeout exceeded.");
        }
    }

    @WithSpan
    public DataLakeQueryResult query(final SingleMessageQueryRequest request) throws NotFoundException {
        return query(
                request.streamId(),
                filterExpressionCreator.prepareDataLakeFilter(request),
                List.of(),
                true,
                1,
                Optional.ofNullable(request.timeout()),
                null,
                new NoOpQueryProgressListener());
    }

    /**
     * Executes query on the data lake based on provided request.
     * @param request query includes filter entries each representing a filter as specified by the user in the UI:
     *                i.e. the field and operator to be applied to the column content. The boolean operator determines
     *                whether the filters should be applied as AND or OR
     * @return list of records resulting from retrieving & filtering data from the data lake
     * @throws NotFoundException if the table for the requested stream cannot be found
     */
    @WithSpan
    @Override
    public DataLakeQueryResult query(final DataLakeQueryRequest request,
                                     final SearchJob searchJob,
                                     final Query associatedSearchApiQuery,
                                     final String associatedSearchTypeId) throws NotFoundException {
        // The catch-all wraps listener creation, filter preparation and the table lookup, so any
        // exception from them becomes an ERROR result with no rows and a fresh ExecutionStats.
        try {
            final QueryProgressListener queryProgressListener = queryProgressListenerFactory.create(
                    searchJob.getSearchJobIdentifier().id(),
                    associatedSearchApiQuery,
                    associatedSearchTypeId,
                    request
            );
            return query(
                    request.streamId(),
                    filterExpressionCreator.prepareDataLakeFilter(request),
                    request.fields(),
                    false,
                    request.limit(),
                    Optional.ofNullable(request.timeout()),
                    request.searchAfter(),
                    queryProgressListener);
        } catch (Exception ex) { // for now executionTime will be 0
            LOG.error(DATA_LAKE_READ_ERR_MSG, ex);
            return new DataLakeQueryResult(SearchJobStatus.ERROR, List.of(), Set.of(new SimpleSearchError(ex.getMessage(), true)), new ExecutionStats());
        }
    }

    /**
     * Executes query on the data lake
     * @return list of records resulting from retrieving & filtering data from the data lake
     * @throws NotFoundException if the table for the given stream cannot be found
     */
    private DataLakeQueryResult query(
            final String streamId,
            final DataLakeFilter dataLakeFilter,
            final List<String> fields,
            final boolean extractAllFields,
            final int limit,
            final Optional<Long> timeout,
            final SearchAfter searchAfter,
            final QueryProgressListener queryProgressListener) throws NotFoundException {
        // Taken once and used both for the deadline and for the reported duration.
        final LocalDateTime start = LocalDateTime.now(ZoneId.of("UTC"));

        // A request timeout counts in seconds and replaces the configured Duration. For example, a
        // timeout of 30 gives a deadline of start plus 30 s, and an empty Optional gives start
        // plus this.timeout.
        final LocalDateTime timeoutAt = timeout
                .map(start::plusSeconds)
                .orElse(start.plus(this.timeout));

        // Reassigned after every merge, so each catch block returns the latest merged page rather
        // than nothing.
        List<DataLakeRow> rows = new ArrayList<>();

        final ExecutionStats executionStats = new ExecutionStats();

        // Runs before the try block, so a missing table surfaces as NotFoundException here rather
        // than as an ERROR result.
        final Table icebergTableForStream = streamTableProvider.getTableFor(streamId);

        // The same expression drives file planning below and per-record evaluation in
        // icebergIterableToRows, so pruning and row filtering agree.
        final Expression icebergFilterExpression = filterExpressionCreator.prepareExpression(dataLakeFilter, searchAfter);
        final Set<InMemoryFilter> inMemoryFilters = dataLakeFilter.inMemoryFilters();

        // try-with-resources closes the planned task iterable on every exit, including the early
        // return.
        try (final CloseableIterable<FileScanTask> fileScanTasks = icebergTableForStream
                .newScan()
                .filter(icebergFilterExpression)
                .planFiles()) {

            Comparator<FileScanTask> fileScanTaskComparator = fileScanTaskUtils.getFileScanTaskComparator();
            final Comparator<DataLakeRow> dataLakeRowComparator = fileScanTaskUtils.getRowComparator();
            // All planned tasks are collected and sorted before any file is read, so the
            // comparator alone decides reading order.
            final List<FileScanTask> sortedFileScanTasks = Streams.stream(fileScanTasks)
                    .sorted(fileScanTaskComparator)
                    .toList();

            // the task last processed
            FileScanTask previousScanTask = null;

            // Counts files that survived planning, including any skipped later by the early stop.
            executionStats.setFilesMatchingFilterExpression(sortedFileScanTasks.size());

            for (final FileScanTask currentScanTask : sortedFileScanTasks) {
                // stop early once the limit is reached and no task left (they go by lowest timestamp) can hold a row before the last one kept
                if (rows.size() >= limit && fileScanTaskUtils.startsAfter(currentScanTask, rows.get(rows.size() - 1))) {
                    // Rows beyond this point cannot enter the page, so DONE is returned without
                    // opening the remaining files.
                    return new DataLakeQueryResult(SearchJobStatus.DONE, rows, executionStats.withDurationFromStartUntilNow(start));
                }

                // report intermediate results whenever moving on to a task that sorts after the previous one
                if (previousScanTask != null && fileScanTaskComparator.compare(currentScanTask, previousScanTask) > 0) {
                    // The listener receives the rows merged so far; consecutive tasks that compare
                    // as equal are read as one group with no report between them.
                    queryProgressListener.onProgressChanged(rows);
                }

                // Checked before opening the file so an expired deadline does not start new IO.
                checkIfTimeoutExceeded(timeoutAt);

                try (final CloseableIterable<GenericRecord> records = IcebergReaderFactory.openIcebergFile(icebergTableForStream, currentScanTask.schema(), currentScanTask)) {
                    // Recorded only after the file opens, so a task whose file fails to open never
                    // counts as the previous one.
                    previousScanTask = currentScanTask;
                    executionStats.newFileOpened(currentScanTask);

                    // Check for thread interruption
                    if (Thread.currentThread().isInterrupted()) {
                        // Caught below and turned into a CANCELLED result with the rows gathered
                        // so far.
                        throw new InterruptedException();
                    }

                    checkIfTimeoutExceeded(timeoutAt);

                    // This is a list of records of the page.
                    final List<DataLakeRow> currentScanRows = icebergIterableToRows(fields, extractAllFields, records, currentScanTask.schema().asStruct(), icebergFilterExpression, inMemoryFilters, dataLakeFilter.operator(), limit, executionStats);
                    // The merged result replaces rows, and the merger is asked to cap it at limit.
                    rows = pageMerger.mergeSortAndLimitPages(rows, currentScanRows, dataLakeRowComparator, limit);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                }
            }
        } catch (InterruptedException | CancellationException | AbortedException iex) {
            // Clears the interrupt flag before returning the CANCELLED result.
            Thread.interrupted();
            LOG.info("Data Lake Preview execution cancelled");
            return new DataLakeQueryResult(SearchJobStatus.CANCELLED,  rows, executionStats.withDurationFromStartUntilNow(start));
        } catch (QueryTimeoutException qtex) {
            LOG.info("Data Lake Preview execution timeout");
            return new DataLakeQueryResult(SearchJobStatus.TIMEOUT,  rows, executionStats.withDurationFromStartUntilNow(start));
        } catch (IOException | RuntimeException ex) {
            LOG.error(DATA_LAKE_READ_ERR_MSG, ex);
            return new DataLakeQueryResult(SearchJobStatus.ERROR, rows, Set.of(new SimpleSearchError(ex.getMessage(), true)), executionStats.withDurationFromStartUntilNow(start));
        }

        // Reached only when every sorted task was processed without the early stop.
        return new DataLakeQueryResult(SearchJobStatus.DONE, rows, executionStats.withDurationFromStartUntilNow(start));
    }

    @WithSpan
    private List<DataLakeRow> icebergIterableToRows(
            final List<String> selectedFields,
            final boolean extractAllFields,
            final CloseableIterable<? extends org.apache.iceberg.data.Record> iterable,
            final Types.StructType currentScanTaskSchema,
            final Expression filterExpression,
            final Set<InMemoryFilter> inMemoryFilters,
            final RetrievalFilter.Operator operator,
            final int limit, final ExecutionStats executionStats) {
        // Wraps records so their values are in the internal form that Iceberg's Evaluator compares
        // against.
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(currentScanTaskSchema);
        // Bound to this file's schema; planning only prunes whole files, so each row is checked
        // again here.
        final Evaluator evaluator = new Evaluator(currentScanTaskSchema, filterExpression);


        return Streams.stream(iterable)
                .takeWhile(record -> !Thread.currentThread().isInterrupted())
                .filter(record -> {
                    // Counts every record evaluated, rejected ones included. Because limit
                    // short-circuits the stream, records after the limit-th match are never read
                    // or counted.
                    executionStats.newRecordFiltered();
                    return evaluator.eval(recordWrapper.wrap(record));
                })
                .filter(record -> inMemoryFilters.isEmpty() || (operator == RetrievalFilter.Operator.AND ? inMemoryFilters
                        .stream()
                        .allMatch(f -> f.filter(record)) : inMemoryFilters
                        .stream()
                        .anyMatch(f -> f.filter(record))))
                .map(record -> recordToRowMapper.map(record, extractAllFields, selectedFields))
                .limit(limit)
                .toList();
    }
}
