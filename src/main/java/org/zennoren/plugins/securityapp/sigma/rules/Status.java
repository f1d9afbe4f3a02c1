package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * How mature a Sigma rule is, as its "status" names it.
 */
public enum Status {
    STABLE, TEST, EXPERIMENTAL, DEPRECATED, UNSUPPORTED;

    @JsonValue
    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }

    @JsonCreator
    public static Status fromString(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
