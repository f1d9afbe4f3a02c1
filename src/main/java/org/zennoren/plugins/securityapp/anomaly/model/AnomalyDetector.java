/*
 * Models a detector in the shape the cluster's anomaly-detection plug-in takes, bound to its
 * snake_case JSON names. Each feature's aggregation is held as a three-level map. FeatureBuilder
 * builds that map from a flat Aggregation, and Feature.aggregation reads it back into one, so both
 * are views of the same data. Separate builders make the detector, the feature and the
 * aggregation, and none of them checks its input. DetectorPeriod supplies the detection interval
 * and window delay.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A detector as the cluster's anomaly-detection plug-in takes it.
 */
public record AnomalyDetector(@JsonProperty("name") String name,
                              @JsonProperty("description") @Nullable String description,
                              @JsonProperty("time_field") String timeField,
                              @JsonProperty("indices") List<String> indices,
                              @JsonProperty("feature_attributes") List<Feature> featureAttributes,
                              @JsonProperty("detection_interval") DetectorPeriod detectionInterval,
                              @JsonProperty("window_delay") DetectorPeriod windowDelay,
                              @JsonProperty("shingle_size") int shingleSize,
                              @JsonProperty("category_field") @Nullable List<String> categoryField) {
    /**
     * Starts an empty Builder whose shingle size is 0 and whose other values are null until set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /** A feature: its name, whether it is on, and its one aggregation {"<name>":{"<method>":{"field":"<field>"}}}. */
    public record Feature(@JsonProperty("feature_name") String featureName,
                          @JsonProperty("feature_enabled") boolean enabled,
                          @JsonProperty("aggregation_query") Map<String, Map<String, Map<String, String>>> aggregationQuery) {
        public static FeatureBuilder builder() {
            return new FeatureBuilder();
        }

        @JsonIgnore
        public Aggregation aggregation() {
            // Reads only the first entry at each level, so a map with several names or methods
            // yields whichever the map iterates first. An empty map makes next() throw
            // NoSuchElementException. For {"sum_bytes":{"sum":{"field":"bytes"}}} the result is
            // name sum_bytes, method sum and field bytes.
            final var named = aggregationQuery.entrySet().iterator().next();
            final var method = named.getValue().entrySet().iterator().next();
            // A missing "field" key gives a null field rather than an error.
            return new Aggregation(named.getKey(), method.getKey(), method.getValue().get("field"));
        }
    }

    /**
     * A flat name, method and field triple, which FeatureBuilder nests and Feature.aggregation
     * unnests.
     */
    public record Aggregation(String name, String method, String field) {
        public static AggregationBuilder builder() {
            return new AggregationBuilder();
        }
    }

    public static class FeatureBuilder {
        private String featureName;
        /**
         * Defaults to false, so a feature is off unless enabled(true) is called.
         */
        private boolean enabled;
        private Aggregation aggregation;

        public FeatureBuilder featureName(String featureName) {
            this.featureName = featureName;
            return this;
        }

        public FeatureBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FeatureBuilder aggregation(Aggregation aggregation) {
            this.aggregation = aggregation;
            return this;
        }

        public Feature build() {
            // Map.of refuses null keys and values, so the aggregation and its name, method and
            // field must all be set, or build throws NullPointerException. The nested maps it
            // makes cannot be changed afterwards.
            return new Feature(featureName, enabled, Map.of(aggregation.name(), Map.of(aggregation.method(), Map.of("field", aggregation.field()))));
        }
    }

    public static class AggregationBuilder {
        private String name;
        private String method;
        private String field;

        public AggregationBuilder name(String name) {
            this.name = name;
            return this;
        }

        public AggregationBuilder method(String method) {
            this.method = method;
            return this;
        }

        public AggregationBuilder field(String field) {
            this.field = field;
            return this;
        }

        public Aggregation build() {
            return new Aggregation(name, method, field);
        }
    }

    /**
     * Nothing is validated here, though only description and categoryField are nullable on the
     * record.
     */
    public static class Builder {
        private String name;
        private String description;
        private String timeField;
        private List<String> indices;
        private List<Feature> featureAttributes;
        private DetectorPeriod detectionInterval;
        private DetectorPeriod windowDelay;
        /**
         * Left unset, it stays 0, which build passes on unchanged.
         */
        private int shingleSize;
        private List<String> categoryField;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder timeField(String timeField) {
            this.timeField = timeField;
            return this;
        }

        public Builder indices(List<String> indices) {
            this.indices = indices;
            return this;
        }

        public Builder featureAttributes(List<Feature> featureAttributes) {
            this.featureAttributes = featureAttributes;
            return this;
        }

        public Builder detectionInterval(DetectorPeriod detectionInterval) {
            this.detectionInterval = detectionInterval;
            return this;
        }

        public Builder windowDelay(DetectorPeriod windowDelay) {
            this.windowDelay = windowDelay;
            return this;
        }

        public Builder shingleSize(int shingleSize) {
            this.shingleSize = shingleSize;
            return this;
        }

        public Builder categoryField(List<String> categoryField) {
            this.categoryField = categoryField;
            return this;
        }

        public AnomalyDetector build() {
            return new AnomalyDetector(name, description, timeField, indices, featureAttributes, detectionInterval, windowDelay,
                    shingleSize, categoryField);
        }
    }
}
