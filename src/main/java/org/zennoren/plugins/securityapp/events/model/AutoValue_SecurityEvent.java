/*
 * Holds one security event record as an unchangeable value: an optional id, an event id, an
 * EventDto, a status, three optional timestamps, an optional owner and notes, and a set of
 * recorded metric names. Instances are made only through the nested Builder, either empty or
 * filled from an existing SecurityEvent by toBuilder, and build() refuses to construct one while
 * any of the four required values is unset. The Jackson annotations on the accessors map each
 * value to a snake_case JSON property, and MongoJack annotations mark id as the document's
 * ObjectId key.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_SecurityEvent extends SecurityEvent {

  /**
   * Only the fields marked Nullable can hold null; eventId, event, status and recordedMetrics are
   * checked by the Builder before this class's constructor is reached.
   */
  private final @Nullable String id;

  private final String eventId;

  private final EventDto event;

  private final Status status;

  private final @Nullable DateTime openedAt;

  private final @Nullable DateTime closedAt;

  private final @Nullable DateTime updatedAt;

  private final @Nullable String owner;

  private final @Nullable String notes;

  /**
   * Holds the same Set reference the Builder was given, so later changes made through that
   * reference show up here and alter equals and hashCode.
   */
  private final Set<String> recordedMetrics;

  /**
   * Performs no null checks of its own and is private, so Builder.build is the single place where
   * the required fields are enforced.
   */
  private AutoValue_SecurityEvent(
      @Nullable String id,
      String eventId,
      EventDto event,
      Status status,
      @Nullable DateTime openedAt,
      @Nullable DateTime closedAt,
      @Nullable DateTime updatedAt,
      @Nullable String owner,
      @Nullable String notes,
      Set<String> recordedMetrics) {
    this.id = id;
    this.eventId = eventId;
    this.event = event;
    this.status = status;
    this.openedAt = openedAt;
    this.closedAt = closedAt;
    this.updatedAt = updatedAt;
    this.owner = owner;
    this.notes = notes;
    this.recordedMetrics = recordedMetrics;
  }

  /**
   * The MongoJack Id and ObjectId annotations make this value the stored document key, written as
   * an ObjectId rather than a plain string.
   */
  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("event_id")
  @Override
  public String eventId() {
    return eventId;
  }

  @JsonProperty("event")
  @Override
  public EventDto event() {
    return event;
  }

  @JsonProperty("status")
  @Override
  public Status status() {
    return status;
  }

  @JsonProperty("opened_at")
  @Nullable
  @Override
  public DateTime openedAt() {
    return openedAt;
  }

  @JsonProperty("closed_at")
  @Nullable
  @Override
  public DateTime closedAt() {
    return closedAt;
  }

  @JsonProperty("updated_at")
  @Nullable
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty("owner")
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  /**
   * Only the JSON output passes through HTMLSanitizerConverter; the stored field, toString and
   * equals all use the unconverted notes text.
   */
  @JsonProperty("notes")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Nullable
  @Override
  public String notes() {
    return notes;
  }

  @JsonProperty("recorded_metrics")
  @Override
  public Set<String> recordedMetrics() {
    return recordedMetrics;
  }

  @Override
  public String toString() {
    // Prints every field under the name SecurityEvent, including notes as stored, without the
    // sanitizing converter.
    return "SecurityEvent{"
        +
        "id=" + id +
        ", "
        + "eventId=" + eventId +
        ", "
        + "event=" + event +
        ", "
        + "status=" + status +
        ", "
        + "openedAt=" + openedAt +
        ", "
        + "closedAt=" + closedAt +
        ", "
        + "updatedAt=" + updatedAt +
        ", "
        + "owner=" + owner +
        ", "
        + "notes=" + notes +
        ", "
        + "recordedMetrics=" + recordedMetrics +
        "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SecurityEvent, not just this class, and reads the other side through its
    // accessors, so two implementations with equal values compare equal.
    if (o instanceof SecurityEvent) {
      SecurityEvent that = (SecurityEvent) o;
      // Each nullable field counts as equal only when both sides are null or both hold equal
      // values; the required fields are dereferenced directly because they are never null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.eventId.equals(that.eventId())
          && this.event.equals(that.event())
          && this.status.equals(that.status())
          && (this.openedAt == null ? that.openedAt() == null : this.openedAt.equals(that.openedAt()))
          && (this.closedAt == null ? that.closedAt() == null : this.closedAt.equals(that.closedAt()))
          && (this.updatedAt == null ? that.updatedAt() == null : this.updatedAt.equals(that.updatedAt()))
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && (this.notes == null ? that.notes() == null : this.notes.equals(that.notes()))
          && this.recordedMetrics.equals(that.recordedMetrics());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in one field hash at a time, with 0 for a null field; with a
    // null id the first two steps give 1000003 ^ 0 = 1000003, and later multiplications wrap
    // around in int arithmetic, which is harmless. The field order here matches equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventId.hashCode();
    h$ *= 1000003;
    h$ ^= this.event.hashCode();
    h$ *= 1000003;
    h$ ^= this.status.hashCode();
    h$ *= 1000003;
    h$ ^= this.openedAt == null ? 0 : this.openedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.closedAt == null ? 0 : this.closedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.updatedAt == null ? 0 : this.updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.owner == null ? 0 : this.owner.hashCode();
    h$ *= 1000003;
    h$ ^= this.notes == null ? 0 : this.notes.hashCode();
    h$ *= 1000003;
    h$ ^= this.recordedMetrics.hashCode();
    return h$;
  }

  @Override
  public SecurityEvent.Builder toBuilder() {
    // Starts a Builder holding this instance's current values, so setters on it change only the
    // builder and the result of its next build.
    return new Builder(this);
  }

  /**
   * Mutable holder whose fields all start as null; setters return the same builder so calls can be
   * chained before build.
   */
  static final class Builder extends SecurityEvent.Builder {
    private String id;
    private String eventId;
    private EventDto event;
    private Status status;
    private DateTime openedAt;
    private DateTime closedAt;
    private DateTime updatedAt;
    private String owner;
    private String notes;
    private Set<String> recordedMetrics;
    Builder() {
    }
    /**
     * Copies the source's values by reference, including the recordedMetrics set.
     */
    Builder(SecurityEvent source) {
      this.id = source.id();
      this.eventId = source.eventId();
      this.event = source.event();
      this.status = source.status();
      this.openedAt = source.openedAt();
      this.closedAt = source.closedAt();
      this.updatedAt = source.updatedAt();
      this.owner = source.owner();
      this.notes = source.notes();
      this.recordedMetrics = source.recordedMetrics();
    }
    @Override
    public SecurityEvent.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public SecurityEvent.Builder eventId(String eventId) {
      // Required setters reject null at once with a NullPointerException naming the property,
      // while optional setters accept null.
      if (eventId == null) {
        throw new NullPointerException("Null eventId");
      }
      this.eventId = eventId;
      return this;
    }
    @Override
    public SecurityEvent.Builder event(EventDto event) {
      if (event == null) {
        throw new NullPointerException("Null event");
      }
      this.event = event;
      return this;
    }
    @Override
    public SecurityEvent.Builder status(Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public SecurityEvent.Builder openedAt(@Nullable DateTime openedAt) {
      this.openedAt = openedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder closedAt(@Nullable DateTime closedAt) {
      this.closedAt = closedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder updatedAt(@Nullable DateTime updatedAt) {
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder owner(@Nullable String owner) {
      this.owner = owner;
      return this;
    }
    @Override
    public SecurityEvent.Builder notes(@Nullable String notes) {
      this.notes = notes;
      return this;
    }
    @Override
    public SecurityEvent.Builder recordedMetrics(Set<String> recordedMetrics) {
      if (recordedMetrics == null) {
        throw new NullPointerException("Null recordedMetrics");
      }
      this.recordedMetrics = recordedMetrics;
      return this;
    }
    @Override
    public SecurityEvent build() {
      // Catches required values that were never set at all; for example, if event and status were
      // never set, the message becomes "Missing required properties: event status", since each
      // name is appended with a leading space.
      if (this.eventId == null
          || this.event == null
          || this.status == null
          || this.recordedMetrics == null) {
        StringBuilder missing = new StringBuilder();
        if (this.eventId == null) {
          missing.append(" eventId");
        }
        if (this.event == null) {
          missing.append(" event");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.recordedMetrics == null) {
          missing.append(" recordedMetrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values after build, so calling build again yields a new equal
      // instance that shares the same recordedMetrics set.
      return new AutoValue_SecurityEvent(
          this.id,
          this.eventId,
          this.event,
          this.status,
          this.openedAt,
          this.closedAt,
          this.updatedAt,
          this.owner,
          this.notes,
          this.recordedMetrics);
    }
  }

}
