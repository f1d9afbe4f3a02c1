/*
 * Defines an immutable detector definition, built through an AutoValue builder that Jackson also
 * uses to read JSON. Its field name constants are shared with the config service, which uses them
 * as MongoDB field names in queries and partial updates. Unknown JSON keys are ignored at both the
 * class and the builder level. Only the event definition and procedure fields have defaults, so
 * JSON may omit them.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.security.html.HTMLSanitizerConverter;

/**
 * Jackson builds instances through Builder.builder() rather than a constructor, so the builder's
 * defaults apply to incoming JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorDefinition.Builder.class)
@AutoValue
public abstract class DetectorDefinition {
    /**
     * These keys name the JSON properties and are also used by the config service as MongoDB field
     * names, so renaming one changes both formats.
     */
    public static final String FIELD_ID = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_EVENT_DEFINITION_ENABLED = "event_definition_enabled";
    public static final String FIELD_EVENT_PROCEDURE_ID = "event_procedure_id";

    @JsonProperty(FIELD_ID)
    public abstract String name();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    /**
     * The sanitizer runs only when the value is serialized, so the value is kept as given and
     * cleaned on output.
     */
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    /**
     * May be null, and when present it is sanitized on serialization just like the description.
     */
    @Nullable
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    public abstract String remediationSteps();

    @JsonProperty(FIELD_TIME_FIELD)
    public abstract String timeField();

    /**
     * The list properties and the three int properties have no defaults, so AutoValue's build()
     * throws IllegalStateException when any of them was never set.
     */
    @JsonProperty(FIELD_INDICES)
    public abstract List<String> indices();

    @JsonProperty(FIELD_FEATURE_FIELDS)
    public abstract List<FeatureField> featureFields();

    @JsonProperty(FIELD_CATEGORY_FIELD)
    public abstract List<String> categoryField();

    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    /**
     * Holds the event definition id as a string, while the config service stores it in MongoDB as
     * an ObjectId.
     */
    @Nullable
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    /**
     * Defaults to false through the builder when the JSON has no value for it.
     */
    @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
    public abstract boolean eventDefinitionEnabled();

    @Nullable
    @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
    public abstract String eventProcedureId();

    /**
     * Delegates to the builder factory so code and JSON deserialization both start from the same
     * defaults.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {

        @JsonProperty(FIELD_ID)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty(FIELD_TIME_FIELD)
        public abstract Builder timeField(String timeField);

        @JsonProperty(FIELD_INDICES)
        public abstract Builder indices(List<String> indices);

        @JsonProperty(FIELD_FEATURE_FIELDS)
        public abstract Builder featureFields(List<FeatureField> featureFields);

        @JsonProperty(FIELD_CATEGORY_FIELD)
        public abstract Builder categoryField(List<String> categoryField);

        @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
        public abstract Builder detectorIntervalMinutes(int detectorIntervalMinutes);

        @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
        public abstract Builder windowDelayMinutes(int windowDelayMinutes);

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingleSize);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String id);

        @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
        public abstract Builder eventDefinitionEnabled(boolean eventDefinitionEnabled);

        @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
        public abstract Builder eventProcedureId(String eventProcedureId);

        public abstract DetectorDefinition build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorDefinition.Builder()
                    .eventDefinitionEnabled(false)
                    .eventDefinitionId(null)
                    .eventProcedureId(null);
        }
    }

}
