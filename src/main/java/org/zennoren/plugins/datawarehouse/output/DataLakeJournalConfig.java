package org.zennoren.plugins.datawarehouse.output;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import jakarta.annotation.Nullable;

import java.time.Duration;

import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;
import org.zennoren.plugins.datawarehouse.DataLakeSystemConfig;

/**
 * Settings of the data lake journal: its size limit, how long it keeps entries, and the
 * utilization (percent of the size limit) above which the reader commits at once and frees space.
 */
@SuppressWarnings("FieldMayBeFinal")
public class DataLakeJournalConfig implements PluginConfigBean {
    @Parameter("data_warehouse_journal_max_size")
    private Size maxSize = Size.megabytes(512);

    @Parameter(value = "data_warehouse_journal_max_age", converter = DataLakeSystemConfig.JavaDurationConverter.class)
    private Duration maxAge;

    @Parameter(value = "data_warehouse_journal_utilization_threshold", validators = PositiveIntegerValidator.class)
    private int journalUtilizationThreshold = 95;

    /**
     * The server configuration is taken for settings derived from it; the journal of this build
     * keeps its entries in memory and derives none.
     */
    public DataLakeJournalConfig(Configuration configuration) {
    }

    public Size getMaxSize() {
        return maxSize;
    }

    /**
     * How long entries are kept at most, or null to keep them until they are committed.
     */
    @Nullable
    public Duration getMaxAge() {
        return maxAge;
    }

    public int getJournalUtilizationThreshold() {
        return journalUtilizationThreshold;
    }
}
