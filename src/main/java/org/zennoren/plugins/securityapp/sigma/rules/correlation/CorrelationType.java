/*
 * Names the four kinds of Sigma correlation and maps each to the text a rule uses for it.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of Sigma correlation, by their names in a rule.
 */
public enum CorrelationType {
    EVENT_COUNT("event_count"), VALUE_COUNT("value_count"), TEMPORAL("temporal"), TEMPORAL_ORDERED("temporal_ordered");

    private final String value;

    CorrelationType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * An exact, case-sensitive match. No match, including a null value, gives an empty Optional.
     */
    public static Optional<CorrelationType> fromValue(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst();
    }
}
