/*
 * An immutable AutoValue record of a security event that wraps an EventDto together with triage
 * state such as status, owner, notes, timestamps and recorded metrics. Jackson builds it through
 * the builder created by Builder.create, and the field name constants are shared with
 * DBSecurityEventService to build its queries. create turns a raw event into a NEW record, filling
 * in a normalized risk score when only the raw one is present.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.graylog2.database.MongoEntity;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonDeserialize(builder = SecurityEvent.Builder.class)
@AutoValue
public abstract class SecurityEvent implements MongoEntity {

    public static final String FIELD_ID = "id";
    public static final String FIELD_EVENT_ID = "event_id";
    public static final String FIELD_EVENT = "event";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_OPENED_AT = "opened_at";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_NOTES = "notes";
    public static final String FIELD_IS_SECURITY_EVENT = "is_security_event";
    public static final String FIELD_RECORDED_METRICS = "recorded_metrics";
    public static final String FIELD_RISK_SCORE = "risk_score";

    /**
     * The first two paths are relative to the nested event; the EVENT_ versions are full document
     * paths.
     */
    public static final String RAW_RISK_PATH = "scores.raw_risk";
    public static final String NORMALIZED_RISK_PATH = "scores.normalized_risk";
    public static final String EVENT_RISK_SCORE_PATH = "event." + RAW_RISK_PATH;
    public static final String EVENT_NORMALIZED_RISK_SCORE_PATH = "event." + NORMALIZED_RISK_PATH;
    public static final String EVENT_RISK_SCORE_TYPE = "double";

    public enum Status {
        NEW,
        INVESTIGATING,
        FALSE_POSITIVE,
        CLOSED;

        /**
         * Matching ignores case, so "closed" and "Closed" both give CLOSED; any other text throws
         * IllegalArgumentException.
         */
        @JsonCreator
        public static Status create(String value) {
            return switch (value.toUpperCase(Locale.ROOT)) {
                case "NEW" -> NEW;
                case "INVESTIGATING" -> INVESTIGATING;
                case "FALSE_POSITIVE" -> FALSE_POSITIVE;
                case "CLOSED" -> CLOSED;
                default -> throw new IllegalArgumentException("Unknown status: " + value);
            };
        }
    }

    /**
     * Null until the record has been inserted; save and isSecurityEvent both branch on it.
     */
    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_EVENT_ID)
    public abstract String eventId();

    @JsonProperty(FIELD_EVENT)
    public abstract EventDto event();

    @JsonProperty(FIELD_STATUS)
    public abstract Status status();

    @Nullable
    @JsonProperty(FIELD_OPENED_AT)
    public abstract DateTime openedAt();

    @Nullable
    @JsonProperty(FIELD_CLOSED_AT)
    public abstract DateTime closedAt();

    @Nullable
    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    @Nullable
    @JsonProperty(FIELD_OWNER)
    public abstract String owner();

    /**
     * Notes pass through HTMLSanitizerConverter whenever the record is serialized.
     */
    @Nullable
    @JsonProperty(FIELD_NOTES)
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    public abstract String notes();

    @JsonProperty(FIELD_RECORDED_METRICS)
    public abstract Set<String> recordedMetrics();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_EVENT_ID)
        public abstract Builder eventId(String eventId);

        @JsonProperty(FIELD_EVENT)
        public abstract Builder event(EventDto event);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(Status status);

        @JsonProperty(FIELD_OPENED_AT)
        public abstract Builder openedAt(DateTime openedAt);

        @JsonProperty(FIELD_CLOSED_AT)
        public abstract Builder closedAt(DateTime closedAt);

        @JsonProperty(FIELD_UPDATED_AT)
        public abstract Builder updatedAt(DateTime updatedAt);

        @JsonProperty(FIELD_OWNER)
        public abstract Builder owner(String owner);

        @JsonProperty(FIELD_NOTES)
        public abstract Builder notes(String notes);

        @JsonProperty(FIELD_RECORDED_METRICS)
        public abstract Builder recordedMetrics(Set<String> recordedMetrics);

        public abstract SecurityEvent build();

        @JsonCreator
        public static Builder create() {
            // recordedMetrics defaults to an empty changeable set, so documents without that field still build
            // and a metric recorded on the record is kept by its later saves.
            return new AutoValue_SecurityEvent.Builder()
                    .recordedMetrics(new HashSet<>());
        }
    }

    // Transient field marking the object as a stored security event
    @JsonProperty(FIELD_IS_SECURITY_EVENT)
    public boolean isSecurityEvent() {
        // True only for records that carry a database id, such as the copy returned by save after
        // an insert.
        return this.id() != null;
    }

    @JsonIgnore
    public static SecurityEvent create(EventDto dto) {
        // The normalized score is written into the DTO's own scores map, so the caller's EventDto
        // changes as well.
        Map<String, Double> scores = dto.scores();
        if (scores.containsKey("raw_risk") && !scores.containsKey("normalized_risk")) {
            scores.put("normalized_risk", NormalizedRiskScoreCalculator.calculate(scores.get("raw_risk")));
        }
        // updatedAt starts at the event's own timestamp, so the updated_at range queries first see
        // the record at that time, and the id stays null so save inserts it.
        return SecurityEvent.builder()
            .eventId(dto.id())
            .event(dto)
            .updatedAt(dto.eventTimestamp())
            .status(Status.NEW)
            .build();
    }
}
