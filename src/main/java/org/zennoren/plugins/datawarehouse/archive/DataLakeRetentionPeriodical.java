/*
 * Runs hourly, starting without delay, and turns retention settings into scheduled deletions of
 * Data Lake data. When the backend is enabled, enabled stream configurations are grouped by their
 * effective retention: the stream's own retention, or else the global one. For each group, one
 * deletion is scheduled for the range from the epoch up to now minus that retention.
 */
package org.zennoren.plugins.datawarehouse.archive;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataLakeService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;

/**
 * Schedules the deletion of data lake data that is older than its retention: each enabled
 * stream's own retention time, else the global one. Streams without either keep their data. One
 * deletion is scheduled per retention, for all streams that share it.
 */
public class DataLakeRetentionPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetentionPeriodical.class);

    private final DataLakeConfigurationService configurationService;
    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;

    @Inject
    public DataLakeRetentionPeriodical(DataLakeConfigurationService configurationService,
                                       DataLakeBackendService backendService,
                                       DataLakeService dataLakeService) {
        this.configurationService = configurationService;
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        return 3600;
    }

    @Override
    public void doRun() {
        final DataWarehouseConfig config = backendService.getConfig();
        if (!backendService.isEnabled(config)) {
            LOG.debug("No active Data Lake backend, no retention to apply.");
            return;
        }
        final Duration globalRetention = config.retentionTime();

        final Map<Duration, List<String>> streamIdsByRetention = new LinkedHashMap<>();
        for (DataLakeArchivingConfiguration streamConfig : configurationService.getEnabledConfigurations()) {
            // A stream without its own retention inherits the global one. If both are null, the
            // stream is skipped.
            final Duration retention = Objects.requireNonNullElse(streamConfig.retentionTime(), globalRetention);
            if (retention != null) {
                // Streams with equal durations share one list, and the LinkedHashMap keeps the
                // order in which each retention first appears. Two streams at 30 days and one at 7
                // days give two schedulings.
                streamIdsByRetention.computeIfAbsent(retention, r -> new ArrayList<>()).add(streamConfig.streamId());
            }
        }

        // One instant serves all groups, so every cutoff is measured from the same moment.
        final Instant now = Instant.now();
        streamIdsByRetention.forEach((retention, streamIds) -> {
            // With a 30-day retention, the cutoff is 30 days before this run, and only data before
            // it is deleted.
            final Instant cutoff = now.minus(retention);
            LOG.debug("Scheduling deletion of Data Lake data before {} for streams {}", cutoff, streamIds);
            // The range starts at the epoch, so all data older than the cutoff is covered.
            dataLakeService.scheduleArchiveDeletions(streamIds, Instant.EPOCH, cutoff, false, false);
        });
    }
}
