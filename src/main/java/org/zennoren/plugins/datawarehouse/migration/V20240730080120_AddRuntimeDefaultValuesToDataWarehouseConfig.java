/*
 * Rewrites the stored data warehouse config once, replacing a null commit interval and
 * non-positive size values with their defaults and copying every other field unchanged. It reads
 * the config through the cluster config service, builds a new instance with the constructor's full
 * argument list, and writes it back. The createdAt timestamp places this migration among the
 * registered migrations.
 */
package org.zennoren.plugins.datawarehouse.migration;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;

/**
 * Refills the stored data warehouse config with the default runtime values it lacks and writes it
 * back: a missing commit interval and missing (zero) sizes take their DEFAULT_ values, the other
 * fields get theirs when the config is read. Without a stored config nothing is written.
 */
public class V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig extends Migration {
    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-30T08:01:20Z");
    }

    @Override
    public void upgrade() {
        // A null result means no config was ever stored, and the migration ends without writing.
        final DataWarehouseConfig stored = clusterConfigService.get(DataWarehouseConfig.class);
        if (stored == null) {
            return;
        }
        // Arguments follow the constructor's order, and each unchanged field is copied so the
        // write loses nothing. The commit interval can be null and takes its default only when
        // null. The sizes are primitive longs, so "missing" means not positive: a stored page size
        // of 0 or -1 becomes DEFAULT_PARQUET_PAGE_SIZE, while 1048576 is kept.
        final DataWarehouseConfig refilled = new DataWarehouseConfig(
                stored.activeBackend(),
                Objects.requireNonNullElse(stored.icebergCommitInterval(), DataWarehouseConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL),
                orDefault(stored.icebergTargetFileSize(), DataWarehouseConfig.DEFAULT_ICEBERG_TARGET_SIZE),
                orDefault(stored.parquetRowGroupSize(), DataWarehouseConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE),
                orDefault(stored.parquetPageSize(), DataWarehouseConfig.DEFAULT_PARQUET_PAGE_SIZE),
                orDefault(stored.journalReaderBatchSize(), DataWarehouseConfig.DEFAULT_JOURNAL_READER_BATCH_SIZE),
                stored.optimizeJobEnabled(),
                stored.optimizeJobInterval(),
                stored.optimizeMaxConcurrentFileGroupRewrites(),
                stored.parallelRetrievalEnabled(),
                stored.retrievalConvertThreads(),
                stored.retrievalConvertBatchSize(),
                stored.retrievalInflightRequests(),
                stored.retrievalBulkBatchSize(),
                stored.retentionTime());
        // The whole config is written back, replacing the stored instance.
        clusterConfigService.write(refilled);
    }

    private static long orDefault(long value, long defaultValue) {
        // Only strictly positive values count as set, so zero and negative values both fall back
        // to the default.
        return value > 0 ? value : defaultValue;
    }
}
