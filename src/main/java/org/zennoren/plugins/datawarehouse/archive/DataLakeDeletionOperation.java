package org.zennoren.plugins.datawarehouse.archive;

import java.time.Instant;
import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;

/**
 * Deletes data from data lake tables, the whole tables or the rows of a time range. Deleting
 * through Iceberg comes with the Iceberg data path, which is not in this build.
 */
public class DataLakeDeletionOperation {

    /**
     * @param progress receives the progress in percent
     */
    public void deleteArchive(IcebergCatalog catalog,
                              List<TableIdentifier> tableIdentifiers,
                              @Nullable Instant timestampFrom,
                              @Nullable Instant timestampTo,
                              boolean fullDelete,
                              IntConsumer progress) {
        throw new UnsupportedOperationException("Deleting data lake archives is not in this build");
    }
}
