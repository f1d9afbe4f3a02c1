package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.parquet.Parquet;

/**
 * Opens the data file of a scan task for reading as Iceberg records. The data lake writes Parquet
 * files only.
 */
public final class IcebergReaderFactory {
    private IcebergReaderFactory() {
    }

    /**
     * The records of the task's part of its data file, read through the table's file IO in the
     * given schema. Every record of the part is returned; filtering them is the caller's work.
     *
     * @throws UnsupportedOperationException for a data file that is not Parquet
     */
    public static CloseableIterable<GenericRecord> openIcebergFile(final Table table, final Schema schema, final FileScanTask task) {
        if (task.file().format() != FileFormat.PARQUET) {
            throw new UnsupportedOperationException("Cannot read data lake file of format " + task.file().format() + ": " + task.file().path());
        }
        final CloseableIterable<org.apache.iceberg.data.Record> records = Parquet.read(table.io().newInputFile(task.file().path().toString()))
                .project(schema)
                .split(task.start(), task.length())
                .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema))
                .build();
        // The generic Parquet readers build GenericRecord instances.
        return CloseableIterable.transform(records, GenericRecord.class::cast);
    }
}
