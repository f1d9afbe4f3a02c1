// Host stand-in: the message journal, an append log whose entries have increasing offsets; a reader reads from its
// next read offset and marks what it has processed as committed.
package org.graylog2.shared.journal;

import java.util.List;
import java.util.Optional;

public interface Journal {
    /** Appends one entry and returns its offset. */
    long write(byte[] payload);

    /** Up to the given number of entries from the next read offset on; moves the next read offset past them. */
    List<JournalReadEntry> read(long maximumCount);

    /** Marks every entry up to and including the offset as processed. */
    void markJournalOffsetCommitted(long offset);

    /** Makes the next read start again after the last committed offset. */
    void resetNextReadOffset();

    /** Writes out what the journal holds. */
    void flush();

    /** Removes committed entries and entries past the retention time; returns how many were removed. */
    int runRetention();

    /** The share of the journal's size limit in use, in percent; empty without a limit. */
    Optional<Double> getJournalUtilization();

    final class JournalReadEntry {
        private final long offset;
        private final byte[] payload;

        public JournalReadEntry(long offset, byte[] payload) {
            this.offset = offset;
            this.payload = payload;
        }

        public long getOffset() {
            return offset;
        }

        public byte[] getPayload() {
            return payload;
        }
    }
}
