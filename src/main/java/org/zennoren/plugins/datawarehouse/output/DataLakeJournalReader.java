package org.zennoren.plugins.datawarehouse.output;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.datawarehouse.DataLakeJournal;
import org.zennoren.plugins.datawarehouse.DataLakeJournalSignal;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCommitException;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the data lake journal into the iceberg writer on its own thread. Journal offsets are
 * marked committed only after a successful iceberg flush, so after a failed commit the records are
 * read again.
 */
public class DataLakeJournalReader extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeJournalReader.class);

    private final Journal journal;
    private final Semaphore journalFilled;
    private final ObjectMapper objectMapper;
    private final IcebergWriter icebergWriter;
    private final Stopwatch commitStopwatch;
    private final Duration commitInterval;
    private final long readBatchSize;
    private final EventBus serverEventBus;
    private final Counter indexedOutputTrafficCounter;
    private final Counter notIndexedOutputTrafficCounter;
    private final int journalUtilizationThreshold;
    private final AtomicLong writtenIndexedMessageSizeSum = new AtomicLong();
    private final AtomicLong writtenNotIndexedMessageSizeSum = new AtomicLong();

    /**
     * Set in startUp. triggerShutdown interrupts it to wake a reader blocked on journalFilled.
     */
    private Thread executionThread;
    /**
     * Highest journal offset handed to the writer since the last commit; -1 while nothing was read
     * since the last commit (offsets may start at 0).
     */
    private long maxReadJournalMsgOffset;

    @Inject
    public DataLakeJournalReader(@DataLakeJournal Journal journal,
                                 @DataLakeJournalSignal Semaphore journalFilled,
                                 @Assisted IcebergWriter icebergWriter,
                                 @Assisted DataWarehouseConfig dataWarehouseConfig,
                                 ObjectMapper objectMapper,
                                 EventBus serverEventBus,
                                 DataLakeJournalConfig journalConfig,
                                 MetricRegistry metricRegistry) {
        this.journal = journal;
        this.journalFilled = journalFilled;
        this.objectMapper = objectMapper;
        this.icebergWriter = icebergWriter;
        this.commitStopwatch = Stopwatch.createUnstarted();
        this.maxReadJournalMsgOffset = -1;
        this.serverEventBus = serverEventBus;
        this.commitInterval = dataWarehouseConfig.icebergCommitInterval();
        this.readBatchSize = dataWarehouseConfig.journalReaderBatchSize();
        this.journalUtilizationThreshold = journalConfig.getJournalUtilizationThreshold();
        this.indexedOutputTrafficCounter = metricRegistry.counter("org.graylog2.traffic.data-warehouse-indexed-output");
        this.notIndexedOutputTrafficCounter = metricRegistry.counter("org.graylog2.traffic.data-warehouse-not-indexed-output");
    }

    @Override
    protected void startUp() throws Exception {
        // Bind to the thread in which this service's startUp is running
        LOG.debug("Starting the reader");

        this.executionThread = Thread.currentThread();
        serverEventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        LOG.debug("Trigger reader shutdown");
        // The interrupt unblocks acquire or tryAcquire, so run can see isRunning() turn false.
        executionThread.interrupt();
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {

            // #consumeAndFlushSingleBatch blocks while waiting for more records or some timeout to be reached, so we
            // don't use any wait strategy between this call and the subsequent call to #consumeAndFlushSingleBatch()
            try {
                // Any other exception is logged and the loop goes on with the next batch.
                consumeAndFlushSingleBatch();

            } catch (RejectedExecutionException ignore) {
                LOG.warn("Couldn't submit flush task - thread pool is terminated");
                break;

            } catch (IllegalStateException e) {
                LOG.warn("Couldn't submit flush task - thread pool is terminated");
                break;

            } catch (Exception e) {
                LOG.error("Error reading from journal", e);
            }
        }
    }

    @VisibleForTesting
    void consumeAndFlushSingleBatch() throws IOException {
        // only flush if consuming was not interrupted
        if (consumeMessages()) {
            // Not forced: a flush happens only once the commit interval has elapsed or the journal
            // is over its utilization threshold.
            flushIcebergWriter(false);
        }
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.debug("Shutting down the journal reader");

        try {
            // A forced flush commits whatever was read but not yet committed, regardless of the
            // commit interval.
            flushIcebergWriter(true);

        } catch (RejectedExecutionException ignore) {
            LOG.debug("Couldn't submit flush task - thread pool is terminated");
        } catch (IllegalStateException e) {
            LOG.debug("Couldn't submit flush task - thread pool is terminated");
        }

        // Runs after the final flush attempt, even if that attempt could not be submitted.
        journal.flush();
        icebergWriter.close();
        serverEventBus.unregister(this);
        super.shutDown();
    }

    private boolean consumeMessages() throws IOException {
        LOG.trace("Attempting to read <{}> records from journal", readBatchSize);

        // read the max batch size from the journal
        final List<Journal.JournalReadEntry> encodedJournalRecords = journal.read(readBatchSize);

        LOG.trace("Read <{}> records from journal", encodedJournalRecords.size());

        if (encodedJournalRecords.isEmpty()) {
            LOG.trace("No records to read from journal");

            // if we don't have any records to process, wait on the semaphore for some to be produced
            // (which will happen on any message journal write)
            // In the case we have nothing to read, but there are messages that were read from the journal that we haven't commited,
            // wait only for the amount of time pending to the commit.
            // Otherwise, we don't want to get over the timeout for nothing and we block until something arrives in the
            // journal (either a message or the ping that we are waiting on the flush phase)
            try {
                // Example: with a 60 s commit interval and 45 s elapsed, it waits at most 15000
                // ms.
                if (commitStopwatch.isRunning()) {
                    LOG.trace("Waiting max {} ms for journal to be filled", getStopwatchTimePending());
                    journalFilled.tryAcquire(getStopwatchTimePending(), TimeUnit.MILLISECONDS);
                } else {
                    LOG.trace("Waiting for journal to be filled (without timeout)");
                    journalFilled.acquire();
                }

            } catch (InterruptedException ignored) {
                LOG.info("Journal reader thread interrupted while waiting for journal to be filled, trying again.");
                // Returning false skips the flush; the loop then rechecks isRunning().
                return false;
            }

            // drain all the permits to prevent endless spinning
            journalFilled.drainPermits();

            // Returns true after a permit or a timeout, so a commit can still happen when the
            // interval expires with no new records.
            return true;
        }
        writeIcebergBatch(encodedJournalRecords);
        return true;
    }

    private void writeIcebergBatch(List<Journal.JournalReadEntry> encodedRawMessages) throws IOException {
        // The interval counts from the first batch after a commit, not from the last commit.
        if (!commitStopwatch.isRunning()) {
            commitStopwatch.start();
        }

        long indexedMessageSizeSum = 0;
        long notIndexedMessageSizeSum = 0;
        for (Journal.JournalReadEntry journalReadEntry : encodedRawMessages) {
            final JournalRecord journalRecord = objectMapper.readValue(
                    journalReadEntry.getPayload(),
                    JournalRecord.class);
            icebergWriter.write(journalRecord);

            // Keeps the highest offset seen, so the committed offset covers every record written.
            maxReadJournalMsgOffset = Math.max(maxReadJournalMsgOffset, journalReadEntry.getOffset());

            if (journalRecord.indexed()) {
                indexedMessageSizeSum += journalRecord.msgSize();
            } else {
                notIndexedMessageSizeSum += journalRecord.msgSize();
            }
        }

        writtenIndexedMessageSizeSum.addAndGet(indexedMessageSizeSum);
        writtenNotIndexedMessageSizeSum.addAndGet(notIndexedMessageSizeSum);
    }

    private boolean stopWatchReachedCommitThreshold() {
        return commitStopwatch.elapsed().compareTo(commitInterval) >= 0;
    }

    private boolean isJournalOverUtilized() {
        // A missing utilization counts as 0.0 and never exceeds the threshold. Example: a
        // threshold of 80 means above 80.0.
        return journal.getJournalUtilization().orElse(0.0d) > journalUtilizationThreshold;
    }

    private void flushIcebergWriter(boolean force) {
        if ((force || commitStopwatch.isRunning()) && maxReadJournalMsgOffset >= 0) {
            // we always want to run the journal checkpoint logic if we are shutting down (e.g. forced)
            // as we need to capture any left over unacknowledged journal offsets
            final boolean isJournalOverUtilized = isJournalOverUtilized();
            // Over-utilization triggers a commit before the interval has elapsed.
            final boolean thresholdReached = isJournalOverUtilized || stopWatchReachedCommitThreshold();
            if (force || thresholdReached) {
                LOG.debug("Threshold reached flushing iceberg writer and committing journal offset");
                try {
                    icebergWriter.flush();
                } catch (IcebergCommitException ignored) {
                    // we purposely don't want to kill the reader thread here, but we do want to reset the journal back to the last committed
                    // offset (essentially messages aren't committed yet at this point so they will be included in the next flush)
                    LOG.warn("Caught IcebergCommitException. Continuing to read the journal from the last committed offset.");
                    // Uncommitted records are read again, so the traffic sums are cleared to avoid
                    // counting them twice.
                    journal.resetNextReadOffset();

                    // reset the write counters and the timer
                    writtenIndexedMessageSizeSum.set(0L);
                    writtenNotIndexedMessageSizeSum.set(0L);
                    commitStopwatch.reset();
                    return;
                }

                // The offset is committed only after the writer flushed successfully.
                journal.markJournalOffsetCommitted(maxReadJournalMsgOffset);
                LOG.trace("Marked committed offset to {}.", maxReadJournalMsgOffset);

                // reset everything back to the default state
                maxReadJournalMsgOffset = -1;
                commitStopwatch.reset();
                // Traffic metrics only grow for data that was committed.
                updateOutputTrafficMetric();

                if (isJournalOverUtilized) {
                    // Retention runs only after the offset has been committed.
                    final int cleanedLogs = journal.runRetention();
                    LOG.debug("Journal logs cleaned up {} to free space, new journal utilization is {}% ",
                            cleanedLogs, journal.getJournalUtilization());
                }

            }
        }
    }

    private long getStopwatchTimePending() {
        if (!stopWatchReachedCommitThreshold()) {
            Duration timeToCommit = commitInterval.minus(commitStopwatch.elapsed());

            return timeToCommit.toMillis();
        }

        // Zero once the interval has elapsed; tryAcquire with 0 returns at once.
        return 0;
    }

    private void updateOutputTrafficMetric() {
        // The sums are read and cleared in one step each; a zero sum leaves its counter untouched.
        final long indexedSize = writtenIndexedMessageSizeSum.getAndSet(0);
        if (indexedSize != 0) {
            indexedOutputTrafficCounter.inc(indexedSize);
        }

        final long notIndexedSize = writtenNotIndexedMessageSizeSum.getAndSet(0);
        if (notIndexedSize != 0) {
            notIndexedOutputTrafficCounter.inc(notIndexedSize);
        }
    }

    /**
     * Assisted-inject factory: the writer and config are given per instance, and everything else
     * is injected.
     */
    public interface Factory {
        DataLakeJournalReader create(IcebergWriter icebergWriter, DataWarehouseConfig dataWarehouseConfig);
    }
}
