package org.zennoren.plugins.datawarehouse.iceberg;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import java.time.Duration;

import org.apache.iceberg.TableProperties;
import org.graylog2.plugin.PluginConfigBean;
import org.zennoren.plugins.datawarehouse.DataLakeSystemConfig;

/**
 * Iceberg table upkeep settings: which snapshots an optimize run keeps when the run itself names
 * none. The defaults are Iceberg's own table defaults.
 */
@SuppressWarnings("FieldMayBeFinal")
public class DataLakeIcebergConfiguration implements PluginConfigBean {
    @Parameter(value = "data_warehouse_iceberg_retain_last_num_snapshots", validators = PositiveIntegerValidator.class)
    private int retainLastNumSnapshots = TableProperties.MIN_SNAPSHOTS_TO_KEEP_DEFAULT;

    @Parameter(value = "data_warehouse_iceberg_expire_snapshots_older_than", converter = DataLakeSystemConfig.JavaDurationConverter.class)
    private Duration expireSnapshotsOlderThan = Duration.ofMillis(TableProperties.MAX_SNAPSHOT_AGE_MS_DEFAULT);

    public int retainLastNumSnapshots() {
        return retainLastNumSnapshots;
    }

    public Duration expireSnapshotsOlderThan() {
        return expireSnapshotsOlderThan;
    }
}
