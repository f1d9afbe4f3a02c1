package org.zennoren.plugins.license.violations;

/**
 * How many past days of traffic the license check looks at for days over the traffic limit.
 */
public record TrafficLimitViolationSettings(int lookbackDays) {
    public static final TrafficLimitViolationSettings DEFAULT = new TrafficLimitViolationSettings(30);
}
