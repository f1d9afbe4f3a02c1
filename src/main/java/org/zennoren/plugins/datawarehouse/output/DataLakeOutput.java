package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import org.graylog2.plugin.outputs.FilteredMessage;
import org.graylog2.plugin.outputs.FilteredMessageOutput;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration;

/**
 * The message output that routes stream messages to the data lake journal: a message left for
 * this output goes to the tables of its streams that have an enabled archiving configuration, as
 * {@link DataLakeArchiveSelectionService} picks them. Nothing is selected without a valid licence
 * or an enabled backend.
 */
public class DataLakeOutput implements FilteredMessageOutput {
    /**
     * The name the output is registered under, and the destination of messages meant for it.
     */
    public static final String NAME = "data-warehouse";

    private final DataLakeArchiveSelectionService selectionService;
    private final DataLakeJournalWriter journalWriter;

    @Inject
    public DataLakeOutput(DataLakeArchiveSelectionService selectionService, DataLakeJournalWriter journalWriter) {
        this.selectionService = selectionService;
        this.journalWriter = journalWriter;
    }

    @Override
    public void writeFiltered(List<FilteredMessage> messages) throws Exception {
        for (FilteredMessage filteredMessage : messages) {
            if (!filteredMessage.destinations().contains(NAME)) {
                continue;
            }
            final Set<DataLakeArchivingConfiguration> configurations = selectionService.getEligibleArchiveConfigs(filteredMessage.streams());
            if (configurations.isEmpty()) {
                continue;
            }
            journalWriter.write(filteredMessage.message(),
                    configurations.stream().map(DataLakeArchivingConfiguration::streamId).sorted().toList(),
                    filteredMessage.destinations().contains(FilteredMessage.INDEXER));
        }
    }
}
