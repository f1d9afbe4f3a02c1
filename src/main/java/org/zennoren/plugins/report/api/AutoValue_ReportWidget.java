/*
 * Immutable value holding one report widget: two required string ids plus an optional title,
 * description and height, exposed to Jackson through annotated accessors. Instances come only from
 * the nested Builder. Its setters reject a null required id and turn a null optional value into an
 * empty Optional. Its build() refuses to finish while either id is unset. toBuilder() copies every
 * field into a fresh Builder, so a changed copy can be built without touching the original.
 * Equality and hashing cover all five fields.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_ReportWidget extends ReportWidget {

  @NotNull
  private final String dashboardWidgetId;

  @NotNull
  private final String dashboardId;

  private final Optional<String> title;

  private final Optional<String> description;

  private final Optional<Integer> height;

  /**
   * No null checks here: the constructor is private and reached only from Builder.build(), which
   * has already verified both ids.
   */
  private AutoValue_ReportWidget(
      @NotNull String dashboardWidgetId,
      @NotNull String dashboardId,
      Optional<String> title,
      Optional<String> description,
      Optional<Integer> height) {
    this.dashboardWidgetId = dashboardWidgetId;
    this.dashboardId = dashboardId;
    this.title = title;
    this.description = description;
    this.height = height;
  }

  @JsonProperty
  @Override
  @NotNull
  public String dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty
  @Override
  @NotNull
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty
  @Override
  public Optional<String> title() {
    return title;
  }

  @JsonProperty
  @Override
  public Optional<String> description() {
    return description;
  }

  @JsonProperty
  @Override
  public Optional<Integer> height() {
    return height;
  }

  @Override
  public String toString() {
    return "ReportWidget{"
        + "dashboardWidgetId=" + dashboardWidgetId + ", "
        + "dashboardId=" + dashboardId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "height=" + height
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReportWidget, not just this class, and reads the other side through its
    // accessors; Optional.equals treats two empty values as equal and compares present values by
    // content.
    if (o instanceof ReportWidget) {
      ReportWidget that = (ReportWidget) o;
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.dashboardId.equals(that.dashboardId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.height.equals(that.height());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order: multiply the running value, then XOR in the next
    // field's hash, so the result depends on field order, and int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.dashboardWidgetId.hashCode();
    h$ *= 1000003;
    h$ ^= this.dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.height.hashCode();
    return h$;
  }

  @Override
  public ReportWidget.Builder toBuilder() {
    return new AutoValue_ReportWidget.Builder(this);
  }

  /**
   * Required ids start as null and optional fields as empty, so a Builder from the no-arg
   * constructor must be given both ids before build().
   */
  static final class Builder extends ReportWidget.Builder {
    @NotNull
    private String dashboardWidgetId;
    @NotNull
    private String dashboardId;
    private Optional<String> title = Optional.empty();
    private Optional<String> description = Optional.empty();
    private Optional<Integer> height = Optional.empty();
    Builder() {
    }
    /**
     * Reads the source through its accessors, so any ReportWidget can seed a Builder; toBuilder()
     * relies on this to copy all five values.
     */
    Builder(ReportWidget source) {
      this.dashboardWidgetId = source.dashboardWidgetId();
      this.dashboardId = source.dashboardId();
      this.title = source.title();
      this.description = source.description();
      this.height = source.height();
    }
    @Override
    public ReportWidget.Builder dashboardWidgetId(String dashboardWidgetId) {
      if (dashboardWidgetId == null) {
        throw new NullPointerException("Null dashboardWidgetId");
      }
      this.dashboardWidgetId = dashboardWidgetId;
      return this;
    }
    @Override
    public ReportWidget.Builder dashboardId(String dashboardId) {
      if (dashboardId == null) {
        throw new NullPointerException("Null dashboardId");
      }
      this.dashboardId = dashboardId;
      return this;
    }
    @Override
    public ReportWidget.Builder title(@Nullable String title) {
      // Passing null resets an earlier value to empty rather than failing, unlike the required-id
      // setters.
      this.title = Optional.ofNullable(title);
      return this;
    }
    @Override
    public ReportWidget.Builder description(@Nullable String description) {
      this.description = Optional.ofNullable(description);
      return this;
    }
    @Override
    public ReportWidget.Builder height(@Nullable Integer height) {
      this.height = Optional.ofNullable(height);
      return this;
    }
    @Override
    public ReportWidget build() {
      // Collects every missing id before throwing; with both unset the message is "Missing
      // required properties: dashboardWidgetId dashboardId", each name prefixed by a space.
      if (this.dashboardWidgetId == null
          || this.dashboardId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.dashboardWidgetId == null) {
          missing.append(" dashboardWidgetId");
        }
        if (this.dashboardId == null) {
          missing.append(" dashboardId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportWidget(
          this.dashboardWidgetId,
          this.dashboardId,
          this.title,
          this.description,
          this.height);
    }
  }

}
