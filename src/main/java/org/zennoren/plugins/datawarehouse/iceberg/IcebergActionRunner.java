package org.zennoren.plugins.datawarehouse.iceberg;

import java.time.Instant;
import java.util.Optional;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.expressions.Expression;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;

/**
 * Runs Iceberg maintenance actions on a table: data file compaction and snapshot expiry. The
 * actions come with the Iceberg data path, which is not in this build.
 */
public class IcebergActionRunner {

    public void runCompactDataFiles(Table table,
                                    Expression filter,
                                    long targetFileSizeBytes,
                                    Optional<Integer> maxConcurrentFileGroupRewrites,
                                    DefaultIcebergActionContext actionContext) {
        throw new UnsupportedOperationException("Iceberg data file compaction is not in this build");
    }

    public void runExpireSnapshots(IcebergTableLoader tableLoader,
                                   TableIdentifier tableId,
                                   Instant expireOlderThan,
                                   int retainLast,
                                   DefaultIcebergActionContext actionContext) {
        throw new UnsupportedOperationException("Iceberg snapshot expiry is not in this build");
    }
}
