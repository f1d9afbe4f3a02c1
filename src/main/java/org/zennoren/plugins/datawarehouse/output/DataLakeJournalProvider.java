package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.time.Clock;

import org.graylog2.shared.journal.LocalJournal;

/**
 * Gives the one data lake journal, made from the journal settings on first use. It is both the
 * journal the data lake writer and reader share and a managed service of the server.
 */
@Singleton
public class DataLakeJournalProvider implements Provider<LocalJournal> {
    private final DataLakeJournalConfig journalConfig;
    private final Clock clock;
    private LocalJournal journal;

    @Inject
    public DataLakeJournalProvider(DataLakeJournalConfig journalConfig, Clock clock) {
        this.journalConfig = journalConfig;
        this.clock = clock;
    }

    @Override
    public synchronized LocalJournal get() {
        if (journal == null) {
            journal = new LocalJournal(journalConfig.getMaxSize().toBytes(), journalConfig.getMaxAge(), clock);
        }
        return journal;
    }
}
