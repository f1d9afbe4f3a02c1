package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.DataFile;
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
        final CloseableIterable<org.apache.iceberg.data.Record> records = parquetReader(table, schema, task.file())
                .split(task.start(), task.length())
                .build();
        // The generic Parquet readers build GenericRecord instances.
        return CloseableIterable.transform(records, GenericRecord.class::cast);
    }

    /**
     * A reader of the whole Parquet data file through the table's file IO, giving Iceberg records
     * in the given schema; the caller checks the file format and may narrow the reader to a split.
     */
    static Parquet.ReadBuilder parquetReader(final Table table, final Schema schema, final DataFile file) {
        return Parquet.read(table.io().newInputFile(file.path().toString()))
                .project(schema)
                .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema));
    }
}
