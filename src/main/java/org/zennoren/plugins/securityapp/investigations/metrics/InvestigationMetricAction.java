package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Map;

/**
 * A step in an investigation's life that is measured once: its name and the values of its metric.
 */
public interface InvestigationMetricAction {
    String name();

    Map<String, Object> values();
}
