/*
 * Holds one immutable anomaly detector definition and the builder that assembles it. Callers set
 * properties on Builder through chained setters. Reference setters reject null except for the
 * three nullable fields, and the primitive setters record in a bitmask that they were called.
 * build() checks every required property at once and only then calls the private constructor, so
 * every instance has its required fields non-null. Jackson serializes instances through the
 * annotated accessors with snake_case keys and passes description and remediation steps through
 * HTMLSanitizerConverter, while equals, hashCode and toString work on the stored values.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.security.html.HTMLSanitizerConverter;

final class AutoValue_DetectorDefinition extends DetectorDefinition {

  private final String name;

  private final String title;

  private final String description;

  /**
   * One of three nullable fields, with eventDefinitionId and eventProcedureId; the builder accepts
   * null for these, and build() does not require them.
   */
  private final @Nullable String remediationSteps;

  private final String timeField;

  /**
   * The three list fields keep the exact list object passed to the builder, since no copy is made
   * here, so if a caller later changes that list, this instance reflects the change.
   */
  private final List<String> indices;

  private final List<FeatureField> featureFields;

  private final List<String> categoryField;

  /**
   * The three int fields and eventDefinitionEnabled have no null state, so the builder tracks
   * whether they were set with bits in set$0 rather than with null checks.
   */
  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  private final @Nullable String eventDefinitionId;

  private final boolean eventDefinitionEnabled;

  private final @Nullable String eventProcedureId;

  /**
   * Private, so the only path to an instance is Builder.build(). That method has already checked
   * the required references, which is why the constructor stores its arguments without checks.
   */
  private AutoValue_DetectorDefinition(
      String name,
      String title,
      String description,
      @Nullable String remediationSteps,
      String timeField,
      List<String> indices,
      List<FeatureField> featureFields,
      List<String> categoryField,
      int detectorIntervalMinutes,
      int windowDelayMinutes,
      int shingleSize,
      @Nullable String eventDefinitionId,
      boolean eventDefinitionEnabled,
      @Nullable String eventProcedureId) {
    this.name = name;
    this.title = title;
    this.description = description;
    this.remediationSteps = remediationSteps;
    this.timeField = timeField;
    this.indices = indices;
    this.featureFields = featureFields;
    this.categoryField = categoryField;
    this.detectorIntervalMinutes = detectorIntervalMinutes;
    this.windowDelayMinutes = windowDelayMinutes;
    this.shingleSize = shingleSize;
    this.eventDefinitionId = eventDefinitionId;
    this.eventDefinitionEnabled = eventDefinitionEnabled;
    this.eventProcedureId = eventProcedureId;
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
   * Only the serialized JSON value goes through HTMLSanitizerConverter; the stored string and
   * equals, hashCode and toString all use the unconverted text.
   */
  @JsonProperty("description")
  @JsonSerialize(
      converter = HTMLSanitizerConverter.class)
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("remediation_steps")
  @JsonSerialize(
      converter = HTMLSanitizerConverter.class)
  @Override
  public @Nullable String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty("time_field")
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty("indices")
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty("feature_fields")
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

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

  @JsonProperty("event_definition_id")
  @Nullable
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty("event_definition_enabled")
  @Override
  public boolean eventDefinitionEnabled() {
    return eventDefinitionEnabled;
  }

  @JsonProperty("event_procedure_id")
  @Override
  public @Nullable String eventProcedureId() {
    return eventProcedureId;
  }

  /**
   * Prints every field with its raw, unconverted value, and prints nullable fields that are unset
   * as "null".
   */
  @Override
  public String toString() {
    return "DetectorDefinition{"
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "featureFields=" + featureFields + ", "
        + "categoryField=" + categoryField + ", "
        + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
        + "windowDelayMinutes=" + windowDelayMinutes + ", "
        + "shingleSize=" + shingleSize + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "eventDefinitionEnabled=" + eventDefinitionEnabled + ", "
        + "eventProcedureId=" + eventProcedureId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DetectorDefinition, not only this class, and reads the other side through its
    // accessors, so two objects with equal property values compare equal whatever their concrete
    // class.
    if (o instanceof DetectorDefinition) {
      DetectorDefinition that = (DetectorDefinition) o;
      // Nullable fields compare null-safely: two nulls are equal, and one null is unequal. All
      // other references are non-null by construction and are compared directly.
      return this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.timeField.equals(that.timeField())
          && this.indices.equals(that.indices())
          && this.featureFields.equals(that.featureFields())
          && this.categoryField.equals(that.categoryField())
          && this.detectorIntervalMinutes == that.detectorIntervalMinutes()
          && this.windowDelayMinutes == that.windowDelayMinutes()
          && this.shingleSize == that.shingleSize()
          && (this.eventDefinitionId == null ? that.eventDefinitionId() == null : this.eventDefinitionId.equals(that.eventDefinitionId()))
          && this.eventDefinitionEnabled == that.eventDefinitionEnabled()
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()));
    }
    return false;
  }

  /**
   * Folds each field in declaration order by multiplying the running value by 1000003 and then
   * XORing in the field's hash, using 0 for a null field and the int itself for an int field.
   * Example: starting from 1, the first step gives 1000003 XOR name.hashCode(). Any field added to
   * equals must also be folded in here, so that equal instances keep equal hashes.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : this.remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeField.hashCode();
    h$ *= 1000003;
    h$ ^= this.indices.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= this.categoryField.hashCode();
    h$ *= 1000003;
    h$ ^= this.detectorIntervalMinutes;
    h$ *= 1000003;
    h$ ^= this.windowDelayMinutes;
    h$ *= 1000003;
    h$ ^= this.shingleSize;
    h$ *= 1000003;
    h$ ^= (eventDefinitionId == null) ? 0 : this.eventDefinitionId.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= this.eventDefinitionEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : this.eventProcedureId.hashCode();
    return h$;
  }

  /**
   * Each setter returns this same builder so calls chain, and build() can be called again to make
   * another instance from the current values.
   */
  static final class Builder extends DetectorDefinition.Builder {
    private String name;
    private String title;
    private String description;
    private String remediationSteps;
    private String timeField;
    private List<String> indices;
    private List<FeatureField> featureFields;
    private List<String> categoryField;
    private int detectorIntervalMinutes;
    private int windowDelayMinutes;
    private int shingleSize;
    private String eventDefinitionId;
    private boolean eventDefinitionEnabled;
    private String eventProcedureId;
    /**
     * Bitmask of the primitive properties that have been set: 1 is detectorIntervalMinutes, 2 is
     * windowDelayMinutes, 4 is shingleSize and 8 is eventDefinitionEnabled. When all four are set
     * the value is 15.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public DetectorDefinition.Builder name(String name) {
      // A required reference fails fast here with a NullPointerException naming the property, so a
      // null never reaches build().
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public DetectorDefinition.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public DetectorDefinition.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    /**
     * Nullable properties skip the null check and set no bit, so leaving one unset is the same as
     * setting it to null.
     */
    @Override
    public DetectorDefinition.Builder remediationSteps(@Nullable String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public DetectorDefinition.Builder timeField(String timeField) {
      if (timeField == null) {
        throw new NullPointerException("Null timeField");
      }
      this.timeField = timeField;
      return this;
    }
    @Override
    public DetectorDefinition.Builder indices(List<String> indices) {
      if (indices == null) {
        throw new NullPointerException("Null indices");
      }
      this.indices = indices;
      return this;
    }
    @Override
    public DetectorDefinition.Builder featureFields(List<FeatureField> featureFields) {
      if (featureFields == null) {
        throw new NullPointerException("Null featureFields");
      }
      this.featureFields = featureFields;
      return this;
    }
    @Override
    public DetectorDefinition.Builder categoryField(List<String> categoryField) {
      if (categoryField == null) {
        throw new NullPointerException("Null categoryField");
      }
      this.categoryField = categoryField;
      return this;
    }
    @Override
    public DetectorDefinition.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      // Sets bit 1 even when the value is 0, because 0 is also the default of an unset int and
      // could not otherwise be told apart.
      set$0 |= 1;
      return this;
    }
    @Override
    public DetectorDefinition.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      set$0 |= 2;
      return this;
    }
    @Override
    public DetectorDefinition.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      set$0 |= 4;
      return this;
    }
    @Override
    public DetectorDefinition.Builder eventDefinitionId(@Nullable String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public DetectorDefinition.Builder eventDefinitionEnabled(boolean eventDefinitionEnabled) {
      this.eventDefinitionEnabled = eventDefinitionEnabled;
      set$0 |= 8;
      return this;
    }
    @Override
    public DetectorDefinition.Builder eventProcedureId(@Nullable String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    @Override
    public DetectorDefinition build() {
      // Fails unless all four primitive bits are set and all seven required references are
      // non-null.
      if (set$0 != 15
          || this.name == null
          || this.title == null
          || this.description == null
          || this.timeField == null
          || this.indices == null
          || this.featureFields == null
          || this.categoryField == null) {
        // Collects every missing property, not just the first, each with a leading space. Example:
        // if title was never set and shingleSize is the only unset primitive, set$0 is 11 and the
        // message reads "Missing required properties: title shingleSize".
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.timeField == null) {
          missing.append(" timeField");
        }
        if (this.indices == null) {
          missing.append(" indices");
        }
        if (this.featureFields == null) {
          missing.append(" featureFields");
        }
        if (this.categoryField == null) {
          missing.append(" categoryField");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" detectorIntervalMinutes");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" windowDelayMinutes");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" shingleSize");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" eventDefinitionEnabled");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's parameter order. Swapping two arguments of the same
      // type, such as the int fields, would still compile but would silently mix the values.
      return new AutoValue_DetectorDefinition(
          this.name,
          this.title,
          this.description,
          this.remediationSteps,
          this.timeField,
          this.indices,
          this.featureFields,
          this.categoryField,
          this.detectorIntervalMinutes,
          this.windowDelayMinutes,
          this.shingleSize,
          this.eventDefinitionId,
          this.eventDefinitionEnabled,
          this.eventProcedureId);
    }
  }

}
