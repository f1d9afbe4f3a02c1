/*
 * Implements the progress listener with a method that does nothing, so every progress update is
 * dropped.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.progress;

import java.util.List;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * A listener that ignores progress.
 */
public class NoOpQueryProgressListener implements QueryProgressListener {
    /**
     * The rows are neither stored nor read.
     */
    @Override
    public void onProgressChanged(final List<DataLakeRow> rows) {
    }
}
