package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;

import org.apache.iceberg.FileScanTask;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * Orders for a data lake scan: the order in which data files are read, and the order of the rows in
 * a page. Both depend on the table layout of the Iceberg data path, which is not in this build.
 */
@Singleton
public class FileScanTaskUtils {
    @Inject
    public FileScanTaskUtils() {
    }

    public Comparator<FileScanTask> getFileScanTaskComparator() {
        throw new UnsupportedOperationException("Ordering data lake files is not in this build");
    }

    public Comparator<DataLakeRow> getRowComparator() {
        throw new UnsupportedOperationException("Ordering data lake rows is not in this build");
    }
}
