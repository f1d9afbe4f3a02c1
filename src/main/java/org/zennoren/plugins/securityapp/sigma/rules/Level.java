package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * How severe a Sigma rule's finding is, as its "level" names it.
 */
public enum Level {
    INFORMATIONAL, LOW, MEDIUM, HIGH, CRITICAL;

    @JsonValue
    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }

    @JsonCreator
    public static Level fromString(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
