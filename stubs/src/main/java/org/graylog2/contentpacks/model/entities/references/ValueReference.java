// Host stand-in: a value of a content pack parameter.
package org.graylog2.contentpacks.model.entities.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Unlike the host's ValueReference, which keeps a typed value or the name of a parameter, this
 * stub keeps only text and parses it again on each read.
 */
public record ValueReference(@JsonProperty("value") String value) {
    public static ValueReference of(String value) {
        return new ValueReference(value);
    }

    public static ValueReference of(int value) {
        return new ValueReference(String.valueOf(value));
    }

    public static ValueReference ofNullable(String value) {
        return value == null ? null : new ValueReference(value);
    }

    public String asString() {
        return value;
    }

    /** Parameters are not filled in by this host. */
    public String asString(Map<String, ValueReference> parameters) {
        return value;
    }

    public Integer asInteger(Map<String, ValueReference> parameters) {
        return value == null ? null : Integer.valueOf(value);
    }

    public Boolean asBoolean(Map<String, ValueReference> parameters) {
        return value == null ? null : Boolean.valueOf(value);
    }

    public Long asLong(Map<String, ValueReference> parameters) {
        return value == null ? null : Long.valueOf(value);
    }
}
