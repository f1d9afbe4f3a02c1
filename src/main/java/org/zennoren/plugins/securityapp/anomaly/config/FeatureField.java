/*
 * Holds one configured detector feature under snake_case JSON names, with a Builder that sets its
 * three parts one at a time. AdFeatureFieldEntity.of turns it into a content-pack feature.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A detector feature: its name, and the aggregation operation over a field.
 */
public record FeatureField(@JsonProperty("feature_name") String featureName,
                           @JsonProperty("field_name") String fieldName,
                           @JsonProperty("operation") String operation) {
    /**
     * Parts never set stay null, since build passes them straight to the record without checks.
     */
    public static class Builder {
        private String featureName;
        private String fieldName;
        private String operation;

        public static Builder builder() {
            return new Builder();
        }

        public Builder featureName(String featureName) {
            this.featureName = featureName;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder operation(String operation) {
            this.operation = operation;
            return this;
        }

        public FeatureField build() {
            return new FeatureField(featureName, fieldName, operation);
        }
    }
}
