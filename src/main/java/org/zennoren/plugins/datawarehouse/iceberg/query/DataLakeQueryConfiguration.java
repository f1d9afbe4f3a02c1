package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.plugin.PluginConfigBean;
import org.zennoren.plugins.datawarehouse.DataLakeSystemConfig;

/**
 * Data lake search settings, read by name: how long a preview query may run.
 */
@SuppressWarnings("FieldMayBeFinal")
public class DataLakeQueryConfiguration implements PluginConfigBean {
    @Parameter(value = "data_warehouse_preview_query_timeout", converter = DataLakeSystemConfig.JavaDurationConverter.class)
    private Duration previewQueryTimeout = Duration.ofMinutes(1);
}
