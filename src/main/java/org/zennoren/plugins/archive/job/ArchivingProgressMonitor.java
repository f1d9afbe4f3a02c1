package org.zennoren.plugins.archive.job;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The progress of one index's archive job, shared by its slice tasks: the documents written, the
 * oldest and newest document time, and whether the job was cancelled.
 */
public class ArchivingProgressMonitor {
    private final AtomicLong processedDocuments = new AtomicLong();
    private final AtomicLong timestampMin = new AtomicLong(Long.MAX_VALUE);
    private final AtomicLong timestampMax = new AtomicLong(Long.MIN_VALUE);
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public ArchivingProgressMonitor(String indexName) {
    }

    public void addProcessedDocuments(long count) {
        processedDocuments.addAndGet(count);
    }

    public long getProcessedDocuments() {
        return processedDocuments.get();
    }

    /**
     * Widens the time range by a document's time, in epoch milliseconds.
     */
    public void trackTimestamp(long millis) {
        timestampMin.accumulateAndGet(millis, Math::min);
        timestampMax.accumulateAndGet(millis, Math::max);
    }

    /**
     * The oldest document time seen; 0 while none was seen.
     */
    public long getTimestampMin() {
        return timestampMin.get() == Long.MAX_VALUE ? 0L : timestampMin.get();
    }

    /**
     * The newest document time seen; 0 while none was seen.
     */
    public long getTimestampMax() {
        return timestampMax.get() == Long.MIN_VALUE ? 0L : timestampMax.get();
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
