/*
 * Mirrors ReportWidget for content packs, with every value held as a ValueReference instead of a
 * plain value. The dashboard widget id and dashboard id are required. Title, description and
 * height are optional. Only accessors are declared here, with no factory or builder.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * A report widget in a content pack, its values as value references.
 */
@AutoValue
@JsonAutoDetect
public abstract class ReportWidgetEntity {
    @JsonProperty("dashboard_widget_id")
    public abstract ValueReference dashboardWidgetId();

    @JsonProperty("dashboard_id")
    public abstract ValueReference dashboardId();

    @JsonProperty("title")
    public abstract Optional<ValueReference> title();

    @JsonProperty("description")
    public abstract Optional<ValueReference> description();

    @JsonProperty("height")
    public abstract Optional<ValueReference> height();
}
