package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.concurrent.Semaphore;

import org.graylog2.plugin.Message;
import org.graylog2.shared.journal.Journal;
import org.zennoren.plugins.datawarehouse.DataLakeJournal;
import org.zennoren.plugins.datawarehouse.DataLakeJournalSignal;

/**
 * Writes messages routed to the data lake into the data lake journal as JSON journal records,
 * then gives the journal reader a permit so it wakes up and reads them.
 */
public class DataLakeJournalWriter {
    private final Journal journal;
    private final Semaphore journalFilled;
    private final ObjectMapper objectMapper;

    @Inject
    public DataLakeJournalWriter(@DataLakeJournal Journal journal,
                                 @DataLakeJournalSignal Semaphore journalFilled,
                                 ObjectMapper objectMapper) {
        this.journal = journal;
        this.journalFilled = journalFilled;
        this.objectMapper = objectMapper;
    }

    /**
     * Journals the message for the tables of the given streams. Its size is the length of its
     * fields as JSON.
     */
    public void write(Message message, Collection<String> streamIds, boolean indexed) throws JsonProcessingException {
        final long msgSize = objectMapper.writeValueAsBytes(message.getFields()).length;
        write(JournalRecord.create(message, streamIds, indexed, msgSize));
    }

    public void write(JournalRecord journalRecord) throws JsonProcessingException {
        journal.write(objectMapper.writeValueAsBytes(journalRecord));
        journalFilled.release();
    }
}
