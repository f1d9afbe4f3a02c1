/*
 * Describes a report to render: its title and optional header text and logo, the widgets to
 * include and where they sit, optional delivery settings and timezone, a layout, bindings for
 * search parameters, and two flags that hide widget descriptions or queries. Jackson builds it
 * through create, which maps each JSON key to one argument and passes them in order to the value
 * class. The accessors carry the same JSON keys as the creator arguments, so an instance
 * serializes back to the key names it was read from.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

@JsonAutoDetect
@AutoValue
public abstract class ReportRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("logo")
    @Nullable
    public abstract String logoDataUrl();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("widgets")
    public abstract List<ReportWidgetReference> widgets();

    @JsonProperty("positions")
    @Nullable
    public abstract List<ReportWidgetPosition> positions();

    /**
     * Unlike timezone, delivery reaches create as a plain nullable value and is wrapped there, so
     * a missing or null delivery key becomes Optional.empty().
     */
    @JsonProperty("delivery")
    public abstract Optional<ReportDelivery> delivery();

    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("layout")
    @Nullable
    public abstract ReportLayout layout();

    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    @JsonProperty(value = "hide_widget_description", defaultValue = "false")
    public abstract boolean hideWidgetDescription();

    @JsonProperty(value = "hide_widget_query", defaultValue = "false")
    public abstract boolean hideWidgetQuery();

    @JsonCreator
    public static ReportRequest create(@JsonProperty("title") String title,
                                       @JsonProperty("subtitle") String subtitle,
                                       @JsonProperty("logo") String logoDataUrl,
                                       @JsonProperty("description") String description,
                                       @JsonProperty("widgets") List<ReportWidgetReference> widgets,
                                       @JsonProperty("positions") List<ReportWidgetPosition> positions,
                                       @JsonProperty("delivery") ReportDelivery delivery,
                                       @JsonProperty("timezone") Optional<DateTimeZone> timezone,
                                       @JsonProperty("layout") ReportLayout layout,
                                       @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues,
                                       @JsonProperty(value = "hide_widget_description", defaultValue = "false") boolean hideWidgetDescription,
                                       @JsonProperty(value = "hide_widget_query", defaultValue = "false") boolean hideWidgetQuery
    ) {
        // Argument order must match the value class constructor. Delivery is the only argument
        // converted here, and every other value passes through unchanged.
        return new AutoValue_ReportRequest(title, subtitle, logoDataUrl, description, widgets, positions, Optional.ofNullable(delivery), timezone, layout, parameterValues, hideWidgetDescription, hideWidgetQuery);
    }
}
