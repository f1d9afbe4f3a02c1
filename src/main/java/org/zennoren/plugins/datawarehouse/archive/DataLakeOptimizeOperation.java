/*
 * Runs two maintenance passes on an Iceberg table for a scheduled job: compacting data files up to
 * the last full hour, and expiring old snapshots. Each method gets a runner from the provider and
 * builds an action context with three parts: a cancellation check, a callback that stores the
 * total work count, and a callback that adds finished units and reports a percentage to the job
 * context. Progress is computed against whatever total was last stored. When the total is still
 * zero after the run, the method logs that there was nothing to do and sets progress to 100
 * itself.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableLoader;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.scheduler.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeOptimizeOperation {

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeOptimizeOperation.class);
    /**
     * Each operation asks the provider for a runner when it is called, instead of holding one
     * runner for the life of this object.
     */
    private final Provider<IcebergActionRunner> actionRunnerProvider;

    @Inject
    public DataLakeOptimizeOperation(Provider<IcebergActionRunner> actionRunnerProvider) {
        this.actionRunnerProvider = actionRunnerProvider;
    }

    public void compactDataFiles(
            JobExecutionContext ctx,
            Table table,
            long targetFileSizeBytes,
            Optional<Integer> maxConcurrentFileGroupRewrites
    ) {
        final IcebergActionRunner runner = actionRunnerProvider.get();

        // The runner writes total through the context's total callback, and done accumulates the
        // counts passed to the progress callback. These are atomics because the lambdas must
        // mutate them while captured locals stay effectively final.
        final AtomicLong total = new AtomicLong(0L);
        final AtomicLong done = new AtomicLong(0L);

        // Every progress call reports with no throttling, turning the running done count into a
        // whole percent. For example, total 40 and done reaching 10 gives floor(10/40*100) = 25.
        DefaultIcebergActionContext actionContext = new DefaultIcebergActionContext(
                // cheap cached cancelled supplier, job ctx is queried only once per second
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> ctx.updateProgress((int) Math.floor(((float) done.addAndGet(num) / total.get()) * 100))
        );

        // The range runs from epoch zero up to ArchiveUtils.toPreviousHour(now). The two booleans
        // are passed straight to TimeRangeFilterExpression.of, which defines their meaning.
        final TimeRangeFilterExpression filter = TimeRangeFilterExpression.of(
                Instant.ofEpochMilli(0), // all the data from the data lake start
                ArchiveUtils.toPreviousHour(Instant.now()), // till the end of the last full hour
                true,
                false
        );
        LOG.info("Starting data files compaction for table <{}> (filter: {})", table.name(), filter);
        runner.runCompactDataFiles(table, filter.toExpression(), targetFileSizeBytes, maxConcurrentFileGroupRewrites, actionContext);
        // Total stays 0 when the runner never reported a count, so progress is pushed to 100 to
        // mark the step as finished.
        if (total.get() > 0) {
            LOG.info("Finished compaction of <{}> data files for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No files to compact for table <{}>", table.name());
            ctx.updateProgress(100);
        }
    }

    public void expireSnapshots(
            JobExecutionContext ctx,
            IcebergTableLoader tableLoader,
            TableIdentifier tableId,
            Duration expireOlderThan,
            int retainLast
    ) {
        final IcebergActionRunner runner = actionRunnerProvider.get();

        final AtomicLong total = new AtomicLong(0L);
        final AtomicLong done = new AtomicLong(0L);

        // Progress here is reported only when the running count lands exactly on a multiple of a
        // tenth of the total, or reaches the total. With total 25, chunkSize is 25/10 = 2, so
        // reports come at 2, 4, 6 and so on, plus 25. With total 5, chunkSize is max(0, 1) = 1, so
        // every step reports.
        DefaultIcebergActionContext actionContext = new DefaultIcebergActionContext(
                // cheap cached cancelled supplier, job ctx is queried only once per second
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> {
                    final long newDone = done.addAndGet(num);
                    // Until a positive total has been stored, increments are counted but nothing
                    // is reported, which avoids dividing by zero.
                    if (total.get() > 0) {
                        final long chunkSize = Math.max(total.get() / 10, 1L);
                        if ((newDone % chunkSize) == 0 || newDone >= total.get()) {
                            ctx.updateProgress((int) Math.floor(((float) newDone / total.get()) * 100));
                        }
                    }
                }
        );

        LOG.info("Starting snapshot expiration for table <{}>", tableId);
        final Stopwatch sw = Stopwatch.createStarted();
        // The cutoff is the current instant minus expireOlderThan; for example, 7 days means
        // snapshots older than a week ago. retainLast is passed through unchanged.
        runner.runExpireSnapshots(tableLoader, tableId, Instant.now().minus(expireOlderThan), retainLast, actionContext);
        if (total.get() > 0) {
            LOG.info("Finished expiration of <{}> snapshot(s) for table <{}> in {}", total.get(), tableId, sw.stop());
        } else {
            LOG.info("No snapshots to expire for table <{}>", tableId);
            ctx.updateProgress(100);
            // Here the stopwatch is stopped without being logged. In the other branch, sw.stop()
            // runs inside the log call and its string form prints the elapsed time.
            sw.stop();
        }
    }

}
