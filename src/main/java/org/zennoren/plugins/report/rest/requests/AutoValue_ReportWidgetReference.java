/*
 * Holds one immutable reference to a dashboard widget, made of two required string ids plus an
 * optional title, description and height. The constructor rejects null for every component, so
 * absent optional values must arrive as Optional.empty(). The accessors, equals, hashCode and
 * toString all read the same five final fields.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

final class AutoValue_ReportWidgetReference extends ReportWidgetReference {
  private final String dashboardId;
  private final String widgetId;
  private final Optional<String> title;
  private final Optional<String> description;
  private final Optional<Integer> height;

  /**
   * The checks run in field order, so the first null argument decides the message; for example, a
   * null widgetId together with a null title throws "Null widgetId".
   */
  AutoValue_ReportWidgetReference(
      String dashboardId,
      String widgetId,
      Optional<String> title,
      Optional<String> description,
      Optional<Integer> height) {
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
    if (widgetId == null) {
      throw new NullPointerException("Null widgetId");
    }
    this.widgetId = widgetId;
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

  @JsonProperty
  @Override
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty
  @Override
  public String widgetId() {
    return widgetId;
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
    return "ReportWidgetReference{"
        + "dashboardId=" + dashboardId
        + ", widgetId=" + widgetId
        + ", title=" + title
        + ", description=" + description
        + ", height=" + height
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReportWidgetReference, not only this class, and compares through the other
    // object's accessors; Optional.equals makes two empty titles, descriptions or heights equal.
    if (o instanceof ReportWidgetReference) {
      ReportWidgetReference that = (ReportWidgetReference) o;
      return this.dashboardId.equals(that.dashboardId())
          && this.widgetId.equals(that.widgetId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.height.equals(that.height());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in turn by multiplying the running value and then XOR-ing in the
    // field's hash, so field order changes the result. Objects that are equal by equals get equal
    // hashes because both methods use the same five fields.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= widgetId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= height.hashCode();
    return h$;
  }
}
