/*
 * Wraps an interval and its unit in the nested period object that the detector JSON takes.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A detector's interval or delay: {"period":{"interval":N,"unit":"Minutes"}}.
 */
public record DetectorPeriod(@JsonProperty("period") Period period) {
    public record Period(@JsonProperty("interval") int interval, @JsonProperty("unit") String unit) {
    }

    /**
     * of(10, "Minutes") builds both levels at once, giving period.interval 10 and period.unit
     * Minutes.
     */
    public static DetectorPeriod of(int interval, String unit) {
        return new DetectorPeriod(new Period(interval, unit));
    }
}
