/*
 * Final concrete class that adds get-prefixed aliases for the five accessors of its parent, each
 * marked with JsonIgnore.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_ReportWidgetEntity extends $AutoValue_ReportWidgetEntity {

  AutoValue_ReportWidgetEntity(
      ValueReference dashboardWidgetId,
      ValueReference dashboardId,
      Optional<ValueReference> title,
      Optional<ValueReference> description,
      Optional<ValueReference> height) {
    // Passes everything through; the parent constructor does all null checking.
    super(dashboardWidgetId, dashboardId, title, description, height);
  }

  /**
   * JsonIgnore keeps Jackson from treating these getters as extra camelCase properties next to the
   * snake_case ones the parent already maps.
   */
  @JsonIgnore
  public final ValueReference getDashboardWidgetId() {
    return dashboardWidgetId();
  }

  @JsonIgnore
  public final ValueReference getDashboardId() {
    return dashboardId();
  }

  @JsonIgnore
  public final Optional<ValueReference> getTitle() {
    return title();
  }

  @JsonIgnore
  public final Optional<ValueReference> getDescription() {
    return description();
  }

  @JsonIgnore
  public final Optional<ValueReference> getHeight() {
    return height();
  }

}
