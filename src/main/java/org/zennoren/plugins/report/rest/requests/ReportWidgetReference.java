/*
 * Points a report at one widget on one dashboard, with optional overrides for title, description
 * and height; create turns the nullable JSON values into Optionals before building the immutable
 * value.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetReference {
    @JsonProperty
    public abstract String dashboardId();

    @JsonProperty
    public abstract String widgetId();

    @JsonProperty
    public abstract Optional<String> title();

    @JsonProperty
    public abstract Optional<String> description();

    @JsonProperty
    public abstract Optional<Integer> height();

    @JsonCreator
    public static ReportWidgetReference create(@JsonProperty("dashboard_id") String dashboardId,
                                               @JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                               @JsonProperty("title") @Nullable String title,
                                               @JsonProperty("description") @Nullable String description,
                                               @JsonProperty("height") @Nullable Integer height) {
        return new AutoValue_ReportWidgetReference(dashboardId, dashboardWidgetId, Optional.ofNullable(title), Optional.ofNullable(description), Optional.ofNullable(height));
    }
}
