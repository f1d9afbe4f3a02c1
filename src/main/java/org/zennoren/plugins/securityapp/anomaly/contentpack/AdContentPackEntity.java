/*
 * Holds one anomaly detector as a content-pack entity, bound to snake_case JSON names, with every
 * setting held as a ValueReference instead of a plain value. The Builder gathers the thirteen
 * components one at a time, and build passes them to the record in header order. Only remediation
 * steps and the event procedure id are marked nullable, and the builder checks none of them.
 * Features are held as AdFeatureFieldEntity records, which AdFeatureFieldEntity.of makes from
 * configured FeatureField values.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * An anomaly detector in a content pack; its event procedure is named by the procedure's content pack id.
 */
public record AdContentPackEntity(@JsonProperty("name") ValueReference name,
                                  @JsonProperty("title") ValueReference title,
                                  @JsonProperty("description") ValueReference description,
                                  @JsonProperty("remediation_steps") @Nullable ValueReference remediationSteps,
                                  @JsonProperty("time_field") ValueReference timeField,
                                  @JsonProperty("indices") List<ValueReference> indices,
                                  @JsonProperty("categorical_fields") List<ValueReference> categoricalFields,
                                  @JsonProperty("feature_fields") List<AdFeatureFieldEntity> featureFields,
                                  @JsonProperty("detector_interval_minutes") ValueReference detectorIntervalMinutes,
                                  @JsonProperty("window_delay_minutes") ValueReference windowDelayMinutes,
                                  @JsonProperty("shingle_size") ValueReference shingleSize,
                                  @JsonProperty("scope") ValueReference scope,
                                  @JsonProperty("event_procedure_id") @Nullable ValueReference eventProcedureId) {
    /**
     * Fields start null, so any component not set reaches the record as null, including the ones
     * not marked nullable.
     */
    public static class Builder {
        private ValueReference name;
        private ValueReference title;
        private ValueReference description;
        /**
         * May stay unset, since the record marks remediation steps nullable.
         */
        private ValueReference remediationSteps;
        private ValueReference timeField;
        /**
         * The three lists are kept as given, not copied, so later changes to a passed list show in
         * the built record.
         */
        private List<ValueReference> indices;
        private List<ValueReference> categoricalFields;
        private List<AdFeatureFieldEntity> featureFields;
        /**
         * Interval and delay are held in minutes, as their JSON names say, where AnomalyDetector
         * holds DetectorPeriod objects.
         */
        private ValueReference detectorIntervalMinutes;
        private ValueReference windowDelayMinutes;
        private ValueReference shingleSize;
        private ValueReference scope;
        /**
         * The event procedure reference is nullable, so a detector entity may come without one.
         */
        private ValueReference eventProcedureId;

        public static Builder builder() {
            return new Builder();
        }

        public Builder name(ValueReference name) {
            this.name = name;
            return this;
        }

        public Builder title(ValueReference title) {
            this.title = title;
            return this;
        }

        public Builder description(ValueReference description) {
            this.description = description;
            return this;
        }

        public Builder remediationSteps(ValueReference remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        public Builder timeField(ValueReference timeField) {
            this.timeField = timeField;
            return this;
        }

        public Builder indices(List<ValueReference> indices) {
            this.indices = indices;
            return this;
        }

        public Builder categoricalFields(List<ValueReference> categoricalFields) {
            this.categoricalFields = categoricalFields;
            return this;
        }

        /**
         * AdFeatureFieldEntity.of gives one entry per configured FeatureField.
         */
        public Builder featureFields(List<AdFeatureFieldEntity> featureFields) {
            this.featureFields = featureFields;
            return this;
        }

        public Builder detectorIntervalMinutes(ValueReference detectorIntervalMinutes) {
            this.detectorIntervalMinutes = detectorIntervalMinutes;
            return this;
        }

        public Builder windowDelayMinutes(ValueReference windowDelayMinutes) {
            this.windowDelayMinutes = windowDelayMinutes;
            return this;
        }

        public Builder shingleSize(ValueReference shingleSize) {
            this.shingleSize = shingleSize;
            return this;
        }

        public Builder scope(ValueReference scope) {
            this.scope = scope;
            return this;
        }

        public Builder eventProcedureId(ValueReference eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        /**
         * The constructor is positional, so a new component must go in the same place here and in
         * the record header, or values land in the wrong fields.
         */
        public AdContentPackEntity build() {
            return new AdContentPackEntity(name, title, description, remediationSteps, timeField, indices, categoricalFields, featureFields, detectorIntervalMinutes, windowDelayMinutes, shingleSize, scope, eventProcedureId);
        }
    }
}
