/*
 * Adapts Iceberg's FileIO metrics interface onto the collector so Iceberg's IO counters land in
 * the shared MetricRegistry. Each untyped counter Iceberg asks for is a thin wrapper over a
 * backend-namespaced Dropwizard counter, timers are discarded, and typed counters are refused.
 * Instances come from the assisted-inject Factory, which supplies the backend type while the
 * collector is injected.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.apache.iceberg.io.FileIOMetricsContext;
import org.apache.iceberg.metrics.MetricsContext;
import org.apache.iceberg.metrics.Timer;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettings;
import org.graylog2.shared.utilities.StringUtils;

public class CustomFileIOMetricsContext implements FileIOMetricsContext {

    private final CustomFileIOMetricsCollector customFileIOMetricsCollector;
    /**
     * Decides the metric prefix for every counter this context hands out; only S3 and GCS are
     * accepted by the collector, so any other type fails on the first counter request.
     */
    private final DataLakeIcebergSettings.Type backendType;

    @Inject
    public CustomFileIOMetricsContext(
            final CustomFileIOMetricsCollector customFileIOMetricsCollector,
            @Assisted final DataLakeIcebergSettings.Type backendType) {
        this.customFileIOMetricsCollector = customFileIOMetricsCollector;
        this.backendType = backendType;
    }

    @Override
    public Timer timer(final String name, final TimeUnit timeUnit) {
        // All timing is dropped because this shared no-op timer records nothing.
        return Timer.NOOP;
    }

    @Override
    public <T extends Number> MetricsContext.Counter<T> counter(final String name, final Class<T> type, final MetricsContext.Unit unit) {
        // Every typed counter request throws, whatever numeric type is asked for.
        throw new IllegalArgumentException(StringUtils.f("Counter for type %s is not supported", type.getName()));
    }

    @Override
    public org.apache.iceberg.metrics.Counter counter(final String name, final MetricsContext.Unit unit) {
        // The registry counter is resolved once per counter() call, and the returned wrapper keeps
        // that reference for all later increments.
        final com.codahale.metrics.Counter counter = customFileIOMetricsCollector.getOrCreateCounter(backendType, name);
        return new org.apache.iceberg.metrics.Counter() {
            @Override
            public void increment() {
                counter.inc();
            }

            @Override
            public void increment(final long amount) {
                // Negative amounts are ignored so the count can never go down through this
                // wrapper; increment(-5) leaves it unchanged, while increment(5) adds 5.
                if (amount < 0) {
                    return;
                }
                counter.inc(amount);
            }

            @Override
            public long value() {
                // Reads the registry counter's count, which includes increments made through any
                // other holder of the same counter.
                return counter.getCount();
            }
        };
    }

    /**
     * Assisted-inject factory: the caller supplies only the backend type, and injection fills in
     * the collector.
     */
    public interface Factory {
        CustomFileIOMetricsContext create(DataLakeIcebergSettings.Type backendType);
    }
}
