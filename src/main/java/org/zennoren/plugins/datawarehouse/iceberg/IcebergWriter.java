package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.zennoren.plugins.datawarehouse.output.JournalRecord;

/**
 * Writes journal records into the Iceberg tables of their streams and commits them on flush.
 * Writing comes with the Iceberg data path, which is not in this build: a write fails, so the
 * writer never holds data to commit.
 */
public class IcebergWriter {
    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;
    private final ObjectMapper objectMapper;
    private final long targetFileSizeBytes;

    public IcebergWriter(IcebergCatalog catalog,
                         IcebergTableProvider tableProvider,
                         ObjectMapper objectMapper,
                         long targetFileSizeBytes) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;
        this.objectMapper = objectMapper;
        this.targetFileSizeBytes = targetFileSizeBytes;
    }

    public void write(JournalRecord journalRecord) {
        throw new UnsupportedOperationException("Writing to Iceberg tables is not in this build");
    }

    /**
     * Commits what was written since the last flush. Nothing is ever written in this build, so
     * there is nothing to commit.
     *
     * @throws IcebergCommitException when the commit fails
     */
    public void flush() throws IcebergCommitException {
    }

    /**
     * Releases the writer. It holds no open files in this build.
     */
    public void close() {
    }
}
