// Host stand-in: helpers for the server's metric registry.
package org.graylog2.shared.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

public final class MetricUtils {
    private MetricUtils() {
    }

    /** Registers the metric under the name, or returns the one already registered there. */
    @SuppressWarnings("unchecked")
    public static <T extends Metric> T getOrRegister(MetricRegistry registry, String name, T metric) {
        synchronized (registry) {
            final Metric existing = registry.getMetrics().get(name);
            return existing != null ? (T) existing : registry.register(name, metric);
        }
    }
}
