/*
 * Describes a stored anomaly detector: the definition fields plus state such as enabled,
 * wasCreated, currentStatus, queuePlace, error, openSearchId and lastAnomalyResultsRetrieved.
 * Jackson reads it through the static Builder.builder() factory, which presets the event fields,
 * and ignores unknown keys; the FIELD_ constants give the JSON keys. withDefinition replaces only
 * the definition properties: it copies the current config with toBuilder() and then overwrites
 * those properties from a DetectorDefinition, so the other state survives an edit.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.database.entities.ScopedEntity;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = DetectorConfig.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DetectorConfig extends ScopedEntity {

    /**
     * Key names shared by the accessors and the builder setters. A property's getter and setter
     * must use the same constant, or JSON written through one will not be read back through the
     * other.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_WAS_CREATED = "was_created";
    public static final String FIELD_CURRENT_STATUS = "current_status";
    public static final String FIELD_QUEUE_PLACE = "queue_place";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    /**
     * The error property is stored under error_message, not error.
     */
    public static final String FIELD_ERROR = "error_message";
    public static final String FIELD_OPENSEARCH_ID = "opensearch_detector_id";
    public static final String FIELD_LAST_RESULTS_RETRIEVED = "last_anomaly_results_retrieved";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_EVENT_DEFINITION_ENABLED = "event_definition_enabled";
    public static final String FIELD_EVENT_PROCEDURE_ID = "event_procedure_id";

    /**
     * Possible values for currentStatus, which is typed as a plain String, so nothing here limits
     * it to these two.
     */
    public static final String STATE_RUNNING = "RUNNING";
    public static final String STATE_INIT = "INIT";

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    /**
     * The converter applies only when writing JSON; the builder setters carry no converter, so
     * values read in are kept as given.
     */
    @JsonProperty(FIELD_DESCRIPTION)
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    public abstract String description();

    @Nullable
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    public abstract String remediationSteps();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_WAS_CREATED)
    public abstract boolean wasCreated();

    @JsonProperty(FIELD_CURRENT_STATUS)
    @Nullable
    public abstract String currentStatus();

    @JsonProperty(FIELD_QUEUE_PLACE)
    @Nullable
    public abstract Integer queuePlace();

    /**
     * These definition fields are nullable here even though DetectorDefinition requires them, so a
     * config can exist before any definition is applied; withDefinition always fills them with
     * non-null values.
     */
    @JsonProperty(FIELD_TIME_FIELD)
    @Nullable
    public abstract String timeField();

    @JsonProperty(FIELD_INDICES)
    @Nullable
    public abstract List<String> indices();

    @JsonProperty(FIELD_FEATURE_FIELDS)
    @Nullable
    public abstract List<FeatureField> featureFields();

    @JsonProperty(FIELD_CATEGORY_FIELD)
    @Nullable
    public abstract List<String> categoryField();

    /**
     * These ints have no null form, and neither do enabled and wasCreated. JSON that lacks any of
     * them leaves its setter uncalled, so the build fails.
     */
    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    /**
     * Omitted from JSON output when null.
     */
    @JsonProperty(FIELD_ERROR)
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String error();

    @JsonProperty(FIELD_OPENSEARCH_ID)
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String openSearchId();

    @Nullable
    @JsonProperty(FIELD_LAST_RESULTS_RETRIEVED)
    public abstract DateTime lastAnomalyResultsRetrieved();

    @JsonProperty(value = FIELD_EVENT_DEFINITION_ID)
    @Nullable
    @ObjectId
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String eventDefinitionId();

    /**
     * Always has a value. Builder.builder() presets false, so JSON without this key yields false
     * rather than a build failure.
     */
    @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract boolean eventDefinitionEnabled();

    @Nullable
    @JsonProperty(value = FIELD_EVENT_PROCEDURE_ID)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract String eventProcedureId();

    /**
     * Keeps id, scope, enabled, wasCreated, currentStatus, error and openSearchId from the current
     * config and overwrites the definition fields, including the three event fields. A null
     * eventDefinitionId or eventProcedureId in the definition therefore clears the config's value.
     * The definition's name, title, description, timeField and lists are never null, so build()
     * accepts them.
     */
    public DetectorConfig withDefinition(DetectorDefinition detectorDefinition) {
        return toBuilder()
                .name(detectorDefinition.name())
                .title(detectorDefinition.title())
                .description(detectorDefinition.description())
                .remediationSteps(detectorDefinition.remediationSteps())
                .timeField(detectorDefinition.timeField())
                .indices(detectorDefinition.indices())
                .categoryField(detectorDefinition.categoryField())
                .featureFields(detectorDefinition.featureFields())
                .detectorIntervalMinutes(detectorDefinition.detectorIntervalMinutes())
                .windowDelayMinutes(detectorDefinition.windowDelayMinutes())
                .shingleSize(detectorDefinition.shingleSize())
                .eventDefinitionId(detectorDefinition.eventDefinitionId())
                .eventDefinitionEnabled(detectorDefinition.eventDefinitionEnabled())
                .eventProcedureId(detectorDefinition.eventProcedureId())
                .build();
    }

    /**
     * Copies every property except queuePlace and lastAnomalyResultsRetrieved. Those two are left
     * unset and come out null after build(), so a caller who needs them must set them on the
     * returned builder.
     */
    public Builder toBuilder() {
        return Builder.builder()
                .id(id())
                .name(name())
                .description(description())
                .remediationSteps(remediationSteps())
                .timeField(timeField())
                .indices(indices())
                .featureFields(featureFields())
                .detectorIntervalMinutes(detectorIntervalMinutes())
                .windowDelayMinutes(windowDelayMinutes())
                .shingleSize(shingleSize())
                .categoryField(categoryField())
                .enabled(enabled())
                .currentStatus(currentStatus())
                .error(error())
                .title(title())
                .openSearchId(openSearchId())
                .wasCreated(wasCreated())
                .eventDefinitionId(eventDefinitionId())
                .eventDefinitionEnabled(eventDefinitionEnabled())
                .eventProcedureId(eventProcedureId())
                .scope(scope());
    }

    /**
     * Delegates to Builder.builder() so code and Jackson start from the same preset defaults.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    public static abstract class Builder extends ScopedEntity.AbstractBuilder<Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(DetectorConfig.FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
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

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_WAS_CREATED)
        public abstract Builder wasCreated(boolean wasCreated);

        @JsonProperty(FIELD_CURRENT_STATUS)
        public abstract Builder currentStatus(String currentStatus);

        @JsonProperty(FIELD_QUEUE_PLACE)
        public abstract Builder queuePlace(Integer queuePlace);

        @JsonProperty(FIELD_ERROR)
        public abstract Builder error(String error);

        @JsonProperty(FIELD_OPENSEARCH_ID)
        public abstract Builder openSearchId(String openSearchId);

        @JsonProperty(FIELD_LAST_RESULTS_RETRIEVED)
        public abstract Builder lastAnomalyResultsRetrieved(DateTime lastAnomalyResultsRetrieved);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
        public abstract Builder eventDefinitionEnabled(boolean eventDefinitionEnabled);

        @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
        public abstract Builder eventProcedureId(String eventProcedureId);

        public abstract DetectorConfig build();

        /**
         * Jackson creates every deserialized instance through this method, so
         * eventDefinitionEnabled false and the null event ids apply whenever those keys are
         * absent.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorConfig.Builder().eventDefinitionEnabled(false).eventDefinitionId(null).eventProcedureId(null);
        }
    }
}
