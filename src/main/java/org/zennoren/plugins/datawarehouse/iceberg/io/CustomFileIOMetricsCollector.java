/*
 * Hands out Dropwizard counters from the shared MetricRegistry, namespaced by storage backend, by
 * looking up or registering each name through MetricUtils.getOrRegister. The collector holds no
 * state beyond the registry, so two callers that ask with the same backend and name are given the
 * same registry entry.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettings;
import org.graylog2.shared.metrics.MetricUtils;

public class CustomFileIOMetricsCollector {
    /**
     * These two prefixes are the only namespaces; which one applies is decided by the backend type
     * passed to getOrCreateCounter.
     */
    private static final String ICEBERG_S3_METRIC_PREFIX = "org.zennoren.iceberg.file.io.s3.";
    private static final String ICEBERG_GCS_METRIC_PREFIX = "org.zennoren.iceberg.file.io.gcs.";
    private final MetricRegistry metricRegistry;

    @Inject
    public CustomFileIOMetricsCollector(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * Counters are namespaced per backend, e.g. S3 with name "reads" registers
     * "org.zennoren.iceberg.file.io.s3.reads", so S3 and GCS counters of the same name stay
     * separate.
     */
    public Counter getOrCreateCounter(final DataLakeIcebergSettings.Type backendType,
                                      final String name) {
        final String prefix = switch (backendType) {
            case S3 -> ICEBERG_S3_METRIC_PREFIX;
            case GCS -> ICEBERG_GCS_METRIC_PREFIX;
            // Any other backend, such as FS or UNKNOWN, is rejected before anything is registered.
            default -> throw new IllegalArgumentException("Unsupported backend type: " + backendType);
        };
        // A new Counter is built on every call and offered to getOrRegister along with the
        // prefixed name.
        return MetricUtils.getOrRegister(metricRegistry, prefix + name, new Counter());
    }
}
