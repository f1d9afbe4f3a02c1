// Host stand-in: a journal kept in memory, with a size limit for its utilization and a retention time.
package org.graylog2.shared.journal;

import com.google.common.util.concurrent.AbstractIdleService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/** A managed service with nothing to start; offsets start at 1. */
public class LocalJournal extends AbstractIdleService implements Journal {
    private record Entry(long offset, byte[] payload, Instant written) {
    }

    private final long maxSizeBytes;
    private final Duration maxAge;
    private final Clock clock;
    private final Deque<Entry> entries = new ArrayDeque<>();
    private long nextOffset = 1;
    private long nextReadOffset = 1;
    private long committedOffset = 0;
    private long sizeBytes = 0;

    /** A size limit of 0 or less means none; so does a retention time of null. */
    public LocalJournal(long maxSizeBytes, Duration maxAge, Clock clock) {
        this.maxSizeBytes = maxSizeBytes;
        this.maxAge = maxAge;
        this.clock = clock;
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
        flush();
    }

    @Override
    public synchronized long write(byte[] payload) {
        final Entry entry = new Entry(nextOffset++, payload, clock.instant());
        entries.addLast(entry);
        sizeBytes += payload.length;
        return entry.offset();
    }

    @Override
    public synchronized List<JournalReadEntry> read(long maximumCount) {
        final List<JournalReadEntry> read = new ArrayList<>();
        for (Entry entry : entries) {
            if (read.size() >= maximumCount) {
                break;
            }
            if (entry.offset() >= nextReadOffset) {
                read.add(new JournalReadEntry(entry.offset(), entry.payload()));
            }
        }
        if (!read.isEmpty()) {
            nextReadOffset = read.get(read.size() - 1).getOffset() + 1;
        }
        return read;
    }

    @Override
    public synchronized void markJournalOffsetCommitted(long offset) {
        committedOffset = Math.max(committedOffset, offset);
    }

    @Override
    public synchronized void resetNextReadOffset() {
        nextReadOffset = committedOffset + 1;
    }

    /** Nothing to write out: the entries live in memory. */
    @Override
    public void flush() {
    }

    /**
     * Retention here goes by commit and age only; entries are never dropped for passing the size
     * limit, which the host's journal enforces by truncating.
     */
    @Override
    public synchronized int runRetention() {
        final Instant oldest = maxAge == null ? Instant.MIN : clock.instant().minus(maxAge);
        int removed = 0;
        while (!entries.isEmpty() && (entries.peekFirst().offset() <= committedOffset || entries.peekFirst().written().isBefore(oldest))) {
            sizeBytes -= entries.removeFirst().payload().length;
            removed++;
        }
        if (!entries.isEmpty()) {
            nextReadOffset = Math.max(nextReadOffset, entries.peekFirst().offset());
        } else {
            nextReadOffset = Math.max(nextReadOffset, nextOffset);
        }
        return removed;
    }

    @Override
    public synchronized Optional<Double> getJournalUtilization() {
        return maxSizeBytes <= 0 ? Optional.empty() : Optional.of(100.0 * sizeBytes / maxSizeBytes);
    }
}
