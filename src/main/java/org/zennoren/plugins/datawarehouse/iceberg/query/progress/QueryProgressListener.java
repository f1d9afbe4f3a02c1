package org.zennoren.plugins.datawarehouse.iceberg.query.progress;

import java.util.List;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * Told the rows a running data lake query has gathered so far.
 */
public interface QueryProgressListener {
    void onProgressChanged(List<DataLakeRow> rows);
}
