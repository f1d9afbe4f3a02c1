/*
 * Holds one anomaly detector's configuration as an immutable value, and maps each property to a
 * JSON name and, for the two id fields, to MongoJack ObjectId handling. Values enter only through
 * the nested Builder. Its setters reject null for the four required strings and record each
 * primitive property in a bit mask. build() checks that mask and those strings, then passes all 23
 * values to the private constructor in declaration order. equals and hashCode cover every
 * property, so two configs match only when all values match. Lists and the DateTime are kept by
 * reference, so the object is only as fixed as what callers pass in.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The constructor is private, so instances come only from Builder.build(); callers work through
 * the DetectorConfig type.
 */
final class AutoValue_DetectorConfig extends DetectorConfig {

  @Nullable
  private final String id;

  /**
   * Required: the builder rejects null. It is written to JSON as "_scope", not "scope".
   */
  private final String scope;

  private final String name;

  private final String title;

  private final String description;

  @Nullable
  private final String remediationSteps;

  /**
   * A primitive, so the builder cannot use null to tell whether it was set; it tracks this with
   * bit 0 of set$0 instead.
   */
  private final boolean enabled;

  private final boolean wasCreated;

  @Nullable
  private final String currentStatus;

  /**
   * Boxed so that "no place" (null) stays distinct from place 0.
   */
  @Nullable
  private final Integer queuePlace;

  @Nullable
  private final String timeField;

  @Nullable
  private final List<String> indices;

  @Nullable
  private final List<FeatureField> featureFields;

  @Nullable
  private final List<String> categoryField;

  /**
   * Required through bit 2 of the builder mask, but nothing here checks its range: zero or
   * negative minutes pass through unchanged.
   */
  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  /**
   * Written as "error_message" and left out of JSON entirely when null.
   */
  @Nullable
  private final String error;

  @Nullable
  private final String openSearchId;

  @Nullable
  private final DateTime lastAnomalyResultsRetrieved;

  @Nullable
  private final String eventDefinitionId;

  private final boolean eventDefinitionEnabled;

  @Nullable
  private final String eventProcedureId;

  /**
   * Performs no checks of its own; the null and presence rules are enforced in Builder.build(),
   * the only caller.
   */
  private AutoValue_DetectorConfig(
      @Nullable String id,
      String scope,
      String name,
      String title,
      String description,
      @Nullable String remediationSteps,
      boolean enabled,
      boolean wasCreated,
      @Nullable String currentStatus,
      @Nullable Integer queuePlace,
      @Nullable String timeField,
      @Nullable List<String> indices,
      @Nullable List<FeatureField> featureFields,
      @Nullable List<String> categoryField,
      int detectorIntervalMinutes,
      int windowDelayMinutes,
      int shingleSize,
      @Nullable String error,
      @Nullable String openSearchId,
      @Nullable DateTime lastAnomalyResultsRetrieved,
      @Nullable String eventDefinitionId,
      boolean eventDefinitionEnabled,
      @Nullable String eventProcedureId) {
    this.id = id;
    this.scope = scope;
    this.name = name;
    this.title = title;
    this.description = description;
    this.remediationSteps = remediationSteps;
    this.enabled = enabled;
    this.wasCreated = wasCreated;
    this.currentStatus = currentStatus;
    this.queuePlace = queuePlace;
    this.timeField = timeField;
    this.indices = indices;
    this.featureFields = featureFields;
    this.categoryField = categoryField;
    this.detectorIntervalMinutes = detectorIntervalMinutes;
    this.windowDelayMinutes = windowDelayMinutes;
    this.shingleSize = shingleSize;
    this.error = error;
    this.openSearchId = openSearchId;
    this.lastAnomalyResultsRetrieved = lastAnomalyResultsRetrieved;
    this.eventDefinitionId = eventDefinitionId;
    this.eventDefinitionEnabled = eventDefinitionEnabled;
    this.eventProcedureId = eventProcedureId;
  }

  @Nullable
  @JsonProperty("id")
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("_scope")
  @Override
  public String scope() {
    return scope;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  /**
   * The converter runs only when Jackson writes this property, so the field and this accessor keep
   * the unsanitized text; toString and equals also see the raw value.
   */
  @JsonProperty("description")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String description() {
    return description;
  }

  /**
   * Sanitized on output like description, but it may be null, and a null value is still written,
   * since there is no NON_NULL rule.
   */
  @Nullable
  @JsonProperty("remediation_steps")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("was_created")
  @Override
  public boolean wasCreated() {
    return wasCreated;
  }

  @Nullable
  @JsonProperty("current_status")
  @Override
  public String currentStatus() {
    return currentStatus;
  }

  /**
   * Boxed Integer, so JSON gets null rather than 0 when no place was set.
   */
  @Nullable
  @JsonProperty("queue_place")
  @Override
  public Integer queuePlace() {
    return queuePlace;
  }

  @Nullable
  @JsonProperty("time_field")
  @Override
  public String timeField() {
    return timeField;
  }

  @Nullable
  @JsonProperty("indices")
  @Override
  public List<String> indices() {
    return indices;
  }

  /**
   * Returns the same list the builder was given, not a copy, so changes a caller makes to that
   * list show up here.
   */
  @Nullable
  @JsonProperty("feature_fields")
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

  @Nullable
  @JsonProperty("category_field")
  @Override
  public List<String> categoryField() {
    return categoryField;
  }

  @JsonProperty("detector_interval_minutes")
  @Override
  public int detectorIntervalMinutes() {
    return detectorIntervalMinutes;
  }

  @JsonProperty("window_delay_minutes")
  @Override
  public int windowDelayMinutes() {
    return windowDelayMinutes;
  }

  @JsonProperty("shingle_size")
  @Override
  public int shingleSize() {
    return shingleSize;
  }

  /**
   * The JSON name differs from the method name, so JSON that refers to "error" will not match this
   * property.
   */
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("error_message")
  @Override
  public String error() {
    return error;
  }

  /**
   * Omitted from JSON while null. The JSON name is "opensearch_detector_id", not the accessor
   * name.
   */
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("opensearch_detector_id")
  @Override
  public String openSearchId() {
    return openSearchId;
  }

  @Nullable
  @JsonProperty("last_anomaly_results_retrieved")
  @Override
  public DateTime lastAnomalyResultsRetrieved() {
    return lastAnomalyResultsRetrieved;
  }

  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("event_definition_id")
  @ObjectId
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  /**
   * The value is a primitive, so NON_NULL never applies: false is always written.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("event_definition_enabled")
  @Override
  public boolean eventDefinitionEnabled() {
    return eventDefinitionEnabled;
  }

  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("event_procedure_id")
  @Override
  public String eventProcedureId() {
    return eventProcedureId;
  }

  @Override
  public String toString() {
    // Prints every field, including the unsanitized description and remediation steps, in
    // declaration order.
    return "DetectorConfig{"
         + "id=" + id + ", "
         + "scope=" + scope + ", "
         + "name=" + name + ", "
         + "title=" + title + ", "
         + "description=" + description + ", "
         + "remediationSteps=" + remediationSteps + ", "
         + "enabled=" + enabled + ", "
         + "wasCreated=" + wasCreated + ", "
         + "currentStatus=" + currentStatus + ", "
         + "queuePlace=" + queuePlace + ", "
         + "timeField=" + timeField + ", "
         + "indices=" + indices + ", "
         + "featureFields=" + featureFields + ", "
         + "categoryField=" + categoryField + ", "
         + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
         + "windowDelayMinutes=" + windowDelayMinutes + ", "
         + "shingleSize=" + shingleSize + ", "
         + "error=" + error + ", "
         + "openSearchId=" + openSearchId + ", "
         + "lastAnomalyResultsRetrieved=" + lastAnomalyResultsRetrieved + ", "
         + "eventDefinitionId=" + eventDefinitionId + ", "
         + "eventDefinitionEnabled=" + eventDefinitionEnabled + ", "
         + "eventProcedureId=" + eventProcedureId
        + "}";
  }

  /**
   * Accepts any DetectorConfig, not just this class, and reads the other side through its
   * accessors.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorConfig) {
      DetectorConfig that = (DetectorConfig) o;
      // Required strings are compared without a null check because build() has already rejected
      // null. For nullable fields, two nulls count as equal. Lists compare by element order.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.scope.equals(that.scope())
          && this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.enabled == that.enabled()
          && this.wasCreated == that.wasCreated()
          && (this.currentStatus == null ? that.currentStatus() == null : this.currentStatus.equals(that.currentStatus()))
          && (this.queuePlace == null ? that.queuePlace() == null : this.queuePlace.equals(that.queuePlace()))
          && (this.timeField == null ? that.timeField() == null : this.timeField.equals(that.timeField()))
          && (this.indices == null ? that.indices() == null : this.indices.equals(that.indices()))
          && (this.featureFields == null ? that.featureFields() == null : this.featureFields.equals(that.featureFields()))
          && (this.categoryField == null ? that.categoryField() == null : this.categoryField.equals(that.categoryField()))
          && this.detectorIntervalMinutes == that.detectorIntervalMinutes()
          && this.windowDelayMinutes == that.windowDelayMinutes()
          && this.shingleSize == that.shingleSize()
          && (this.error == null ? that.error() == null : this.error.equals(that.error()))
          && (this.openSearchId == null ? that.openSearchId() == null : this.openSearchId.equals(that.openSearchId()))
          && (this.lastAnomalyResultsRetrieved == null ? that.lastAnomalyResultsRetrieved() == null : this.lastAnomalyResultsRetrieved.equals(that.lastAnomalyResultsRetrieved()))
          && (this.eventDefinitionId == null ? that.eventDefinitionId() == null : this.eventDefinitionId.equals(that.eventDefinitionId()))
          && this.eventDefinitionEnabled == that.eventDefinitionEnabled()
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()));
    }
    return false;
  }

  /**
   * Starts at 1. For each property in declaration order it multiplies by 1000003 and then XORs in
   * that property's hash, so equal configs always give equal hashes. Overflow wraps silently, as
   * int arithmetic does.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id contributes 0. Starting from 1, the first step gives 1 * 1000003 = 1000003, and
    // XOR with 0 leaves 1000003.
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= scope.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false. This keeps the
    // result in step with boxed hashing.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= wasCreated ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (currentStatus == null) ? 0 : currentStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (queuePlace == null) ? 0 : queuePlace.hashCode();
    h$ *= 1000003;
    h$ ^= (timeField == null) ? 0 : timeField.hashCode();
    h$ *= 1000003;
    h$ ^= (indices == null) ? 0 : indices.hashCode();
    h$ *= 1000003;
    h$ ^= (featureFields == null) ? 0 : featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= (categoryField == null) ? 0 : categoryField.hashCode();
    h$ *= 1000003;
    // Int properties are XORed in directly as their own value.
    h$ ^= detectorIntervalMinutes;
    h$ *= 1000003;
    h$ ^= windowDelayMinutes;
    h$ *= 1000003;
    h$ ^= shingleSize;
    h$ *= 1000003;
    h$ ^= (error == null) ? 0 : error.hashCode();
    h$ *= 1000003;
    h$ ^= (openSearchId == null) ? 0 : openSearchId.hashCode();
    h$ *= 1000003;
    h$ ^= (lastAnomalyResultsRetrieved == null) ? 0 : lastAnomalyResultsRetrieved.hashCode();
    h$ *= 1000003;
    h$ ^= (eventDefinitionId == null) ? 0 : eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : eventProcedureId.hashCode();
    return h$;
  }

  /**
   * A mutable, unsynchronized builder. Calling build() again returns a new config with whatever
   * values are current, so one builder can produce several configs.
   */
  static final class Builder extends DetectorConfig.Builder {
    private String id;
    private String scope;
    private String name;
    private String title;
    private String description;
    private String remediationSteps;
    private boolean enabled;
    private boolean wasCreated;
    private String currentStatus;
    private Integer queuePlace;
    private String timeField;
    private List<String> indices;
    private List<FeatureField> featureFields;
    private List<String> categoryField;
    private int detectorIntervalMinutes;
    private int windowDelayMinutes;
    private int shingleSize;
    private String error;
    private String openSearchId;
    private DateTime lastAnomalyResultsRetrieved;
    private String eventDefinitionId;
    private boolean eventDefinitionEnabled;
    private String eventProcedureId;
    /**
     * Presence mask for the six primitive properties. Bits 0 to 5 stand for enabled, wasCreated,
     * detectorIntervalMinutes, windowDelayMinutes, shingleSize and eventDefinitionEnabled; when
     * all six are set the mask is 63.
     */
    private byte set$0;

    @Override
    public DetectorConfig.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public DetectorConfig.Builder scope(String scope) {
      // Fails at the setter rather than at build(), so the stack trace points to the caller that
      // passed null.
      if (scope == null) {
        throw new NullPointerException("Null scope");
      }
      this.scope = scope;
      return this;
    }

    @Override
    public DetectorConfig.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }

    @Override
    public DetectorConfig.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public DetectorConfig.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public DetectorConfig.Builder remediationSteps(String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }

    @Override
    public DetectorConfig.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      // Marks enabled as set even when the value is false, which a boolean alone could not record.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public DetectorConfig.Builder wasCreated(boolean wasCreated) {
      this.wasCreated = wasCreated;
      set$0 |= (byte) (1 << 1);
      return this;
    }

    @Override
    public DetectorConfig.Builder currentStatus(String currentStatus) {
      this.currentStatus = currentStatus;
      return this;
    }

    @Override
    public DetectorConfig.Builder queuePlace(Integer queuePlace) {
      this.queuePlace = queuePlace;
      return this;
    }

    @Override
    public DetectorConfig.Builder timeField(String timeField) {
      this.timeField = timeField;
      return this;
    }

    @Override
    public DetectorConfig.Builder indices(List<String> indices) {
      this.indices = indices;
      return this;
    }

    @Override
    public DetectorConfig.Builder featureFields(List<FeatureField> featureFields) {
      this.featureFields = featureFields;
      return this;
    }

    @Override
    public DetectorConfig.Builder categoryField(List<String> categoryField) {
      this.categoryField = categoryField;
      return this;
    }

    @Override
    public DetectorConfig.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      // Bit 2. Setting the value twice only ORs the same bit again, so repeated calls are
      // harmless.
      set$0 |= (byte) (1 << 2);
      return this;
    }

    @Override
    public DetectorConfig.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      set$0 |= (byte) (1 << 3);
      return this;
    }

    @Override
    public DetectorConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      set$0 |= (byte) (1 << 4);
      return this;
    }

    @Override
    public DetectorConfig.Builder error(String error) {
      this.error = error;
      return this;
    }

    @Override
    public DetectorConfig.Builder openSearchId(String openSearchId) {
      this.openSearchId = openSearchId;
      return this;
    }

    @Override
    public DetectorConfig.Builder lastAnomalyResultsRetrieved(DateTime lastAnomalyResultsRetrieved) {
      this.lastAnomalyResultsRetrieved = lastAnomalyResultsRetrieved;
      return this;
    }

    @Override
    public DetectorConfig.Builder eventDefinitionId(String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }

    @Override
    public DetectorConfig.Builder eventDefinitionEnabled(boolean eventDefinitionEnabled) {
      this.eventDefinitionEnabled = eventDefinitionEnabled;
      // Bit 5, the last of the six. When all six have been set, set$0 equals 1+2+4+8+16+32 = 63.
      set$0 |= (byte) (1 << 5);
      return this;
    }

    @Override
    public DetectorConfig.Builder eventProcedureId(String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }

    @Override
    public DetectorConfig build() {
      // A single check covers both rules. The mask must be exactly 63, and each required string
      // must have been set, which a null check detects because their setters refuse null.
      if (set$0 != 63
          || this.scope == null
          || this.name == null
          || this.title == null
          || this.description == null) {
        // Gathers every missing name before throwing, so one failure reports them all. For
        // example, setting everything except shingleSize gives mask 47, and the message reads
        // "Missing required properties: shingleSize".
        StringBuilder missing = new StringBuilder();
        if (this.scope == null) {
          missing.append(" scope");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if ((set$0 & (1 << 1)) == 0) {
          missing.append(" wasCreated");
        }
        if ((set$0 & (1 << 2)) == 0) {
          missing.append(" detectorIntervalMinutes");
        }
        if ((set$0 & (1 << 3)) == 0) {
          missing.append(" windowDelayMinutes");
        }
        if ((set$0 & (1 << 4)) == 0) {
          missing.append(" shingleSize");
        }
        if ((set$0 & (1 << 5)) == 0) {
          missing.append(" eventDefinitionEnabled");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's parameter order exactly. Several neighbours share
      // a type, such as the String, int and boolean runs, so swapping two of them would still
      // compile and silently mix up the values.
      return new AutoValue_DetectorConfig(
          this.id,
          this.scope,
          this.name,
          this.title,
          this.description,
          this.remediationSteps,
          this.enabled,
          this.wasCreated,
          this.currentStatus,
          this.queuePlace,
          this.timeField,
          this.indices,
          this.featureFields,
          this.categoryField,
          this.detectorIntervalMinutes,
          this.windowDelayMinutes,
          this.shingleSize,
          this.error,
          this.openSearchId,
          this.lastAnomalyResultsRetrieved,
          this.eventDefinitionId,
          this.eventDefinitionEnabled,
          this.eventProcedureId);
    }
  }

}
