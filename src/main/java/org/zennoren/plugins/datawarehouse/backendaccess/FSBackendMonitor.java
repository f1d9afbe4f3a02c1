/*
 * Samples the disk usage of a file-system backend's output path and exposes it as metrics.
 * checkBackendSystem reads total and usable space from the path's file store and stores them in
 * atomic fields, along with the derived used bytes and percentage. It then logs a summary and
 * raises a notification once usage reaches the configured threshold. The constructor registers
 * four gauges that read those fields, so reading a metric never touches the disk. A gauge reports
 * the last successful sample, or zero before the first one.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AtomicDouble;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.datawarehouse.DataLakeNotificationService;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.graylog2.shared.metrics.MetricUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FSBackendMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendMonitor.class);
    private static final String METRIC_PREFIX = "org.zennoren.plugins.datawarehouse.backend.local";
    private final DataLakeNotificationService notificationService;

    private final AtomicLong cachedTotalSpace = new AtomicLong();
    private final AtomicLong cachedUsableSpace = new AtomicLong();
    private final AtomicLong cachedUsedSpace = new AtomicLong();
    /**
     * Atomic holders let the scheduler thread write while metric reporters read from other
     * threads, without locking.
     */
    private final AtomicDouble cachedUsedPercentage = new AtomicDouble();

    @Inject
    public FSBackendMonitor(DataLakeNotificationService notificationService, MetricRegistry metricRegistry) {
        this.notificationService = notificationService;

        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "total-space-bytes"),
                (Gauge<Long>) this::getCachedTotalSpace);
        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "usable-space-bytes"),
                (Gauge<Long>) this::getCachedUsableSpace);
        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "used-space-bytes"),
                (Gauge<Long>) this::getCachedUsedSpace);
        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "usage-percentage"),
                (Gauge<Double>) this::getUsedPercentage);
    }

    /**
     * Example: total 100 GiB and usable 25 GiB give 75 GiB used and 75.0 percent. With a threshold
     * of 80 no warning is sent; with 75 one is, as the comparison is inclusive. Each call that
     * finds usage at or above the threshold raises the warning again.
     */
    public void checkBackendSystem(String title, FSBackendSettingsDTO fsBackendSettings) {
        LOG.debug("Checking backend system: {}", title);
        final var path = Path.of(fsBackendSettings.outputPath());

        try {
            final var fileStore = Files.getFileStore(path);
            final var totalSpace = fileStore.getTotalSpace();
            // getUsableSpace counts only the bytes this JVM can write, so the derived used space
            // also includes any space the file store holds back.
            final var usableSpace = fileStore.getUsableSpace();
            final var usedSpace = totalSpace - usableSpace;
            final var currentUsage = ((double) usedSpace / totalSpace) * 100.0;

            cachedTotalSpace.set(totalSpace);
            cachedUsableSpace.set(usableSpace);
            cachedUsedSpace.set(totalSpace - usableSpace);
            // The four fields are set one after another, so a concurrent gauge read can briefly
            // mix old and new values.
            cachedUsedPercentage.set(currentUsage);

            // byteCountToDisplaySize rounds down to whole units, so the sizes are coarser than the
            // percentage, which is printed with two decimals.
            final var currentStateString = StringUtils.f("Backend: %s Disk Usage: %s/%s [%.2f%% utilized]",
                    title,
                    FileUtils.byteCountToDisplaySize(usedSpace),
                    FileUtils.byteCountToDisplaySize(totalSpace),
                    currentUsage);

            LOG.debug(currentStateString);

            // The threshold is compared against a value on the 0 to 100 scale, so it is a
            // percentage.
            if (fsBackendSettings.usageThreshold() <= currentUsage) {
                notificationService.fsBackendUsageThresholdWarning(currentStateString);
            }

        } catch (IOException e) {
            // Logs the failure and returns so the scheduled Runnable keeps running for the next
            // check.
            LOG.error("Failed to check backend system: {}", title, e);
        }
    }

    /**
     * Gauge suppliers; each one returns the last stored sample without doing any I/O.
     */
    private long getCachedTotalSpace() {
        return cachedTotalSpace.get();
    }

    private long getCachedUsableSpace() {
        return cachedUsableSpace.get();
    }

    private long getCachedUsedSpace() {
        return cachedUsedSpace.get();
    }

    private double getUsedPercentage() {
        return cachedUsedPercentage.get();
    }
}
