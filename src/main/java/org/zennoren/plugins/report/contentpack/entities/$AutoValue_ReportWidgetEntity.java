/*
 * Abstract immutable value for a report widget inside a content pack, where every field is a
 * ValueReference rather than a plain value. The constructor null-checks all five arguments in
 * order and fails on the first null one, so an absent optional field must be passed as an empty
 * Optional. Accessors carry snake_case JSON names, and equals and hashCode cover every field.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportWidgetEntity extends ReportWidgetEntity {

  private final ValueReference dashboardWidgetId;

  private final ValueReference dashboardId;

  private final Optional<ValueReference> title;

  private final Optional<ValueReference> description;

  private final Optional<ValueReference> height;

  /**
   * Package-private, so only code in this package, such as AutoValue_ReportWidgetEntity, can
   * construct it.
   */
  $AutoValue_ReportWidgetEntity(
      ValueReference dashboardWidgetId,
      ValueReference dashboardId,
      Optional<ValueReference> title,
      Optional<ValueReference> description,
      Optional<ValueReference> height) {
    if (dashboardWidgetId == null) {
      throw new NullPointerException("Null dashboardWidgetId");
    }
    this.dashboardWidgetId = dashboardWidgetId;
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
    // Unlike the ReportWidget builder, null is not turned into an empty Optional here; title,
    // description and height must already be Optionals.
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (height == null) {
      throw new NullPointerException("Null height");
    }
    this.height = height;
  }

  /**
   * JSON uses dashboard_widget_id and dashboard_id, while the Java accessors stay camelCase.
   */
  @JsonProperty("dashboard_widget_id")
  @Override
  public ValueReference dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty("dashboard_id")
  @Override
  public ValueReference dashboardId() {
    return dashboardId;
  }

  @JsonProperty("title")
  @Override
  public Optional<ValueReference> title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public Optional<ValueReference> description() {
    return description;
  }

  @JsonProperty("height")
  @Override
  public Optional<ValueReference> height() {
    return height;
  }

  @Override
  public String toString() {
    return "ReportWidgetEntity{"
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
    // Matches any ReportWidgetEntity through its accessors; whether two fields match depends on
    // ValueReference's own equals.
    if (o instanceof ReportWidgetEntity) {
      ReportWidgetEntity that = (ReportWidgetEntity) o;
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
    // Same multiply-then-XOR fold as ReportWidget.hashCode, over the five fields in declaration
    // order.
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

}
