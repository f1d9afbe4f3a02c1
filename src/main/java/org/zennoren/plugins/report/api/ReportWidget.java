/*
 * Holds one dashboard widget as a report uses it, as an AutoValue value class built through its
 * Builder. The two create factories feed the builder. One takes a REST reference. The other takes
 * a JSON document and unwraps the optional title, description and height into the builder's
 * nullable setters.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;

/**
 * A dashboard widget shown in a report, with the title, description and height the report gives
 * it.
 */
@JsonAutoDetect
@AutoValue
public abstract class ReportWidget {
    /**
     * Id of the widget inside its dashboard. The JSON creator reads it as dashboard_widget_id.
     */
    @JsonProperty
    @NotNull
    public abstract String dashboardWidgetId();

    @JsonProperty
    @NotNull
    public abstract String dashboardId();

    @JsonProperty
    public abstract Optional<String> title();

    @JsonProperty
    public abstract Optional<String> description();

    /**
     * Height the report gives the widget. Empty means the report set none.
     */
    @JsonProperty
    public abstract Optional<Integer> height();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_ReportWidget.Builder();
    }

    /** The widget a request names. */
    public static ReportWidget create(ReportWidgetReference reference) {
        // The reference's widgetId becomes dashboardWidgetId. Title, description and height pass
        // through unchanged, so this call resolves to the Optional-taking overload below.
        return create(reference.widgetId(), reference.dashboardId(), reference.title(), reference.description(), reference.height());
    }

    @JsonCreator
    public static ReportWidget create(@JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                      @JsonProperty("dashboard_id") String dashboardId,
                                      @JsonProperty("title") Optional<String> title,
                                      @JsonProperty("description") Optional<String> description,
                                      @JsonProperty("height") Optional<Integer> height) {
        // A null Optional, which a JSON creator can receive, is treated like an empty one: null
        // goes to the nullable setter and the property stays empty.
        return builder()
                .dashboardWidgetId(dashboardWidgetId)
                .dashboardId(dashboardId)
                .title(title == null ? null : title.orElse(null))
                .description(description == null ? null : description.orElse(null))
                .height(height == null ? null : height.orElse(null))
                .build();
    }

    /**
     * Dashboard widget id and dashboard id have no default. AutoValue's build() throws if either
     * is unset, while the three Optional properties default to empty.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder dashboardWidgetId(String dashboardWidgetId);

        public abstract Builder dashboardId(String dashboardId);

        public abstract Builder title(@Nullable String title);

        public abstract Builder description(@Nullable String description);

        public abstract Builder height(@Nullable Integer height);

        public abstract ReportWidget build();
    }
}
