/*
 * Holds the field and pattern of a detector search and, through @JsonValue, serializes as the
 * nested query map instead of as its two components. The Builder fills both.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * A search for detectors whose field matches a wildcard pattern: {"query":{"wildcard":{"<field>":{"value":"<pattern>"}}}}.
 */
public record DetectorWildcardQuery(String fieldName, String searchValue) {
    public static Builder builder() {
        return new Builder();
    }

    @JsonValue
    public Map<String, Object> toJson() {
        // Map.of refuses nulls, so both fieldName and searchValue must be set before serializing.
        // Field name with pattern web* puts name as the key under wildcard and web* under value.
        return Map.of("query", Map.of("wildcard", Map.of(fieldName, Map.of("value", searchValue))));
    }

    public static class Builder {
        private String fieldName;
        private String searchValue;

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder searchValue(String searchValue) {
            this.searchValue = searchValue;
            return this;
        }

        public DetectorWildcardQuery build() {
            return new DetectorWildcardQuery(fieldName, searchValue);
        }
    }
}
