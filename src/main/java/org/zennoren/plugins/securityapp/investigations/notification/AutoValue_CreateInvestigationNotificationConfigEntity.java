/*
 * Holds the content-pack form of an investigation notification setting as an immutable value, each
 * setting kept as a ValueReference and written to JSON under the snake_case names on its
 * accessors. Instances come only from the nested Builder, either empty or seeded from an existing
 * value through toBuilder. The Builder rejects a null type or createNewInvestigation at once and
 * again in build, while the four investigation settings may stay null. Equality and hashing cover
 * all six values, so two instances with the same references compare equal whatever their concrete
 * class.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * The fields are final and set only by the private constructor, so a built value never changes;
 * any edit goes through toBuilder and a new build.
 */
final class AutoValue_CreateInvestigationNotificationConfigEntity extends CreateInvestigationNotificationConfigEntity {

  /**
   * Required: build refuses to create an instance while this is null, so equals and hashCode
   * dereference it without a check.
   */
  private final String type;

  /**
   * Required like type, and dereferenced without a null check for the same reason.
   */
  private final ValueReference createNewInvestigation;

  /**
   * The four investigation settings from here on are optional and may be null; every method that
   * reads them guards for null.
   */
  @Nullable
  private final ValueReference investigationPriority;

  @Nullable
  private final ValueReference investigationStatus;

  @Nullable
  private final ValueReference investigationAssignedTo;

  @Nullable
  private final ValueReference investigationId;

  /**
   * Private, so build is the only caller; by then type and createNewInvestigation have already
   * been checked for null.
   */
  private AutoValue_CreateInvestigationNotificationConfigEntity(
      String type,
      ValueReference createNewInvestigation,
      @Nullable ValueReference investigationPriority,
      @Nullable ValueReference investigationStatus,
      @Nullable ValueReference investigationAssignedTo,
      @Nullable ValueReference investigationId) {
    this.type = type;
    this.createNewInvestigation = createNewInvestigation;
    this.investigationPriority = investigationPriority;
    this.investigationStatus = investigationStatus;
    this.investigationAssignedTo = investigationAssignedTo;
    this.investigationId = investigationId;
  }

  /**
   * Each accessor carries its JSON name, so renaming a Java method leaves the serialized key
   * unchanged.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("create_new_investigation")
  @Override
  public ValueReference createNewInvestigation() {
    return createNewInvestigation;
  }

  @JsonProperty("investigation_priority")
  @Nullable
  @Override
  public ValueReference investigationPriority() {
    return investigationPriority;
  }

  @JsonProperty("investigation_status")
  @Nullable
  @Override
  public ValueReference investigationStatus() {
    return investigationStatus;
  }

  @JsonProperty("investigation_assigned_to")
  @Nullable
  @Override
  public ValueReference investigationAssignedTo() {
    return investigationAssignedTo;
  }

  @JsonProperty("investigation_id")
  @Nullable
  @Override
  public ValueReference investigationId() {
    return investigationId;
  }

  /**
   * Prints all six values in declaration order, and null optionals show as the text null.
   */
  @Override
  public String toString() {
    return "CreateInvestigationNotificationConfigEntity{"
         + "type=" + type + ", "
         + "createNewInvestigation=" + createNewInvestigation + ", "
         + "investigationPriority=" + investigationPriority + ", "
         + "investigationStatus=" + investigationStatus + ", "
         + "investigationAssignedTo=" + investigationAssignedTo + ", "
         + "investigationId=" + investigationId
        + "}";
  }

  /**
   * Compares against any CreateInvestigationNotificationConfigEntity through its accessors, not
   * just this class. Both optionals null counts as equal, and one null with one set does not.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateInvestigationNotificationConfigEntity) {
      CreateInvestigationNotificationConfigEntity that = (CreateInvestigationNotificationConfigEntity) o;
      return this.type.equals(that.type())
          && this.createNewInvestigation.equals(that.createNewInvestigation())
          && (this.investigationPriority == null ? that.investigationPriority() == null : this.investigationPriority.equals(that.investigationPriority()))
          && (this.investigationStatus == null ? that.investigationStatus() == null : this.investigationStatus.equals(that.investigationStatus()))
          && (this.investigationAssignedTo == null ? that.investigationAssignedTo() == null : this.investigationAssignedTo.equals(that.investigationAssignedTo()))
          && (this.investigationId == null ? that.investigationId() == null : this.investigationId.equals(that.investigationId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each value in declaration order, multiplies by 1000003 and XORs in that
    // value's hash. A null optional contributes 0, so the result agrees with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.createNewInvestigation.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationPriority == null) ? 0 : this.investigationPriority.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationStatus == null) ? 0 : this.investigationStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationAssignedTo == null) ? 0 : this.investigationAssignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= (investigationId == null) ? 0 : this.investigationId.hashCode();
    return h$;
  }

  /**
   * The builder starts with a copy of all six current values, so edits to it never affect this
   * instance.
   */
  @Override
  public CreateInvestigationNotificationConfigEntity.Builder toBuilder() {
    return new AutoValue_CreateInvestigationNotificationConfigEntity.Builder(this);
  }

  static final class Builder extends CreateInvestigationNotificationConfigEntity.Builder {
    private String type;
    private ValueReference createNewInvestigation;
    private ValueReference investigationPriority;
    private ValueReference investigationStatus;
    private ValueReference investigationAssignedTo;
    private ValueReference investigationId;
    Builder() {
    }
    /**
     * Reads each value through the source's accessors, so it works for any implementation of the
     * abstract type.
     */
    Builder(CreateInvestigationNotificationConfigEntity source) {
      this.type = source.type();
      this.createNewInvestigation = source.createNewInvestigation();
      this.investigationPriority = source.investigationPriority();
      this.investigationStatus = source.investigationStatus();
      this.investigationAssignedTo = source.investigationAssignedTo();
      this.investigationId = source.investigationId();
    }
    /**
     * Fails fast on null here, so the error points at the bad call rather than at build.
     */
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder createNewInvestigation(ValueReference createNewInvestigation) {
      if (createNewInvestigation == null) {
        throw new NullPointerException("Null createNewInvestigation");
      }
      this.createNewInvestigation = createNewInvestigation;
      return this;
    }
    /**
     * The optional setters accept null, which clears a value that was copied in from an existing
     * instance.
     */
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationPriority(ValueReference investigationPriority) {
      this.investigationPriority = investigationPriority;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationStatus(ValueReference investigationStatus) {
      this.investigationStatus = investigationStatus;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationAssignedTo(ValueReference investigationAssignedTo) {
      this.investigationAssignedTo = investigationAssignedTo;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity.Builder investigationId(ValueReference investigationId) {
      this.investigationId = investigationId;
      return this;
    }
    @Override
    public CreateInvestigationNotificationConfigEntity build() {
      // Checks both required values before failing, so one exception lists everything missing;
      // with neither set the message reads "Missing required properties: type
      // createNewInvestigation".
      if (this.type == null
          || this.createNewInvestigation == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.createNewInvestigation == null) {
          missing.append(" createNewInvestigation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateInvestigationNotificationConfigEntity(
          this.type,
          this.createNewInvestigation,
          this.investigationPriority,
          this.investigationStatus,
          this.investigationAssignedTo,
          this.investigationId);
    }
  }

}
