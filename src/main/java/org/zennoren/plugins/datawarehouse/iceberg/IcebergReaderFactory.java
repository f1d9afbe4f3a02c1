package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.io.CloseableIterable;

/**
 * Opens the data file of a scan task for reading as Iceberg records. Reading data files comes with
 * the Iceberg data path, which is not in this build.
 */
public final class IcebergReaderFactory {
    private IcebergReaderFactory() {
    }

    public static CloseableIterable<GenericRecord> openIcebergFile(final Table table, final Schema schema, final FileScanTask task) {
        throw new UnsupportedOperationException("Reading data lake files is not in this build");
    }
}
