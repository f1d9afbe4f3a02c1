package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.datawarehouse.output.JournalRecord;

/**
 * Writes journal records into the Iceberg tables of their streams and commits them on flush. On a
 * flush each table's rows since the last one are written sorted by (timestamp, id) into Parquet
 * data files of up to the target size, and appended to the table, one commit per table.
 */
public class IcebergWriter {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergWriter.class);

    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;
    private final ObjectMapper objectMapper;
    private final long targetFileSizeBytes;

    /**
     * The tables written since the last flush, by stream id.
     */
    private final Map<String, TableWrite> tableWrites = new LinkedHashMap<>();

    public IcebergWriter(IcebergCatalog catalog,
                         IcebergTableProvider tableProvider,
                         ObjectMapper objectMapper,
                         long targetFileSizeBytes) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;
        this.objectMapper = objectMapper;
        this.targetFileSizeBytes = targetFileSizeBytes;
    }

    /**
     * Writes the record as one row into the table of each of its streams; the row is part of the
     * table only after the next successful flush.
     */
    public synchronized void write(JournalRecord journalRecord) {
        // One row for all the tables: the tables only keep and read their rows, they never change
        // them. It is built at the first table, as before, so a record without streams builds none.
        Record row = null;
        for (String streamId : journalRecord.streamIds()) {
            final TableWrite tableWrite = tableWrites.computeIfAbsent(streamId,
                    id -> new TableWrite(tableProvider.getOrCreate(catalog, id), targetFileSizeBytes));
            if (row == null) {
                row = toRow(journalRecord);
            }
            tableWrite.write(row);
        }
    }

    /**
     * Commits what was written since the last flush, one commit per table. After a failure the
     * tables not committed keep nothing of it (their files are deleted) and the caller writes the
     * records again; a table committed before the failure then gets its rows a second time.
     *
     * @throws IcebergCommitException when the commit fails
     */
    public synchronized void flush() throws IcebergCommitException {
        final List<TableWrite> pending = new ArrayList<>(tableWrites.values());
        tableWrites.clear();
        // Every file is finished before the first commit, so a failed file commits nothing.
        try {
            pending.forEach(TableWrite::close);
        } catch (Exception e) {
            pending.forEach(TableWrite::discard);
            throw new IcebergCommitException("Couldn't finish the data files to commit", e);
        }
        // A table whose commit fails and the ones after it keep nothing; the ones before keep
        // their rows.
        for (int i = 0; i < pending.size(); i++) {
            final TableWrite tableWrite = pending.get(i);
            try {
                final List<DataFile> files = tableWrite.close();
                if (!files.isEmpty()) {
                    final AppendFiles append = tableWrite.table.newAppend();
                    files.forEach(append::appendFile);
                    append.commit();
                    LOG.debug("Committed {} data files to table <{}>", files.size(), tableWrite.table.name());
                }
            } catch (Exception e) {
                // The files of this table and of the tables not yet committed are not kept.
                pending.subList(i, pending.size()).forEach(TableWrite::discard);
                throw new IcebergCommitException("Couldn't commit to table " + tableWrite.table.name(), e);
            }
        }
    }

    /**
     * Releases the writer: files written since the last flush are not committed and are deleted.
     */
    public synchronized void close() {
        tableWrites.values().forEach(TableWrite::discard);
        tableWrites.clear();
    }

    private Record toRow(JournalRecord journalRecord) {
        final Map<String, Object> fields = new HashMap<>(journalRecord.fields());
        final Record row = GenericRecord.create(IcebergTableProvider.SCHEMA);
        row.setField(IcebergTableProvider.ID, journalRecord.messageId());
        row.setField(IcebergTableProvider.TIMESTAMP, Instant.ofEpochMilli(journalRecord.timestamp()).atOffset(ZoneOffset.UTC));
        row.setField(IcebergTableProvider.SOURCE, asString(fields.remove(IcebergTableProvider.SOURCE)));
        row.setField(IcebergTableProvider.SOURCE_INPUT, asString(fields.remove(IcebergTableProvider.SOURCE_INPUT)));
        row.setField(IcebergTableProvider.SOURCE_NODE, asString(fields.remove(IcebergTableProvider.SOURCE_NODE)));
        row.setField(IcebergTableProvider.STREAMS, asStrings(fields.remove(IcebergTableProvider.STREAMS)));
        row.setField(IcebergTableProvider.ASSOCIATED_ASSETS, asStrings(fields.remove(IcebergTableProvider.ASSOCIATED_ASSETS)));
        try {
            row.setField(IcebergTableProvider.FIELDS, objectMapper.writeValueAsString(fields));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
        return row;
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> asStrings(Object value) {
        if (value == null) {
            return null;
        }
        final Collection<?> values = value instanceof Collection<?> collection ? collection : List.of(value);
        return values.stream().map(String::valueOf).toList();
    }

    /**
     * The rows of one table since the last flush (or of a group compaction rewrites); they are written on flush,
     * sorted by (timestamp, id) as the scans read them, into files of up to the target size.
     */
    static final class TableWrite {
        private final Table table;
        private final long targetFileSizeBytes;
        private final GenericAppenderFactory appenderFactory;
        private final OutputFileFactory fileFactory;
        private final List<DataFile> closed = new ArrayList<>();
        private final List<Record> rows = new ArrayList<>();
        private DataWriter<Record> current;

        TableWrite(Table table, long targetFileSizeBytes) {
            this.table = table;
            this.targetFileSizeBytes = targetFileSizeBytes;
            this.appenderFactory = new GenericAppenderFactory(table.schema(), table.spec());
            this.fileFactory = OutputFileFactory.builderFor(table, 1, System.currentTimeMillis())
                    .format(FileFormat.PARQUET)
                    .build();
        }

        void write(Record row) {
            rows.add(row);
        }

        List<DataFile> close() {
            rows.sort(Comparator.comparing((Record row) -> (OffsetDateTime) row.getField(IcebergTableProvider.TIMESTAMP))
                    .thenComparing(row -> (String) row.getField(IcebergTableProvider.ID)));
            for (Record row : rows) {
                if (current == null) {
                    current = appenderFactory.newDataWriter(fileFactory.newOutputFile(), FileFormat.PARQUET, null);
                }
                current.write(row);
                if (current.length() >= targetFileSizeBytes) {
                    closeCurrent();
                }
            }
            rows.clear();
            closeCurrent();
            return closed;
        }

        void discard() {
            rows.clear();
            try {
                closeCurrent();
            } catch (Exception e) {
                LOG.debug("Couldn't close a data file of table <{}>", table.name(), e);
            }
            closed.forEach(file -> IcebergActionRunner.deleteQuietly(table, file));
            closed.clear();
        }

        private void closeCurrent() {
            if (current == null) {
                return;
            }
            final DataWriter<Record> writer = current;
            current = null;
            try {
                writer.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            closed.add(writer.toDataFile());
        }
    }
}
