package org.zennoren.plugins.securityapp.events.metrics;

import java.util.Map;

/**
 * A step in a security event's life that is measured once: its name and the values of its metric.
 */
public interface SecurityEventMetricAction {
    String name();

    Map<String, Object> values();
}
