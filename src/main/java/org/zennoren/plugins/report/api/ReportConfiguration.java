/*
 * Holds one report's stored definition as an immutable MongoDB record. Its compact constructor
 * replaces null collections, delivery and timezone with non-null defaults, so code that reads a
 * loaded report need not test them. builder() starts a new report stamped with the current UTC
 * time, toBuilder() copies an existing one for editing, and Builder.build() sends every result
 * through the same constructor.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A stored report, kept in the "reports" collection under its ObjectId: its texts and logo, the
 * dashboard widgets it shows and where, how it is delivered and printed, the parameter values its
 * searches run with, and when it was created.
 */
public record ReportConfiguration(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                  @JsonProperty("title") String title,
                                  @Nullable @JsonProperty("subtitle") String subtitle,
                                  @Nullable @JsonProperty("logo") String logo,
                                  @Nullable @JsonProperty("description") String description,
                                  @JsonProperty("widgets") List<ReportWidget> widgets,
                                  @JsonProperty("positions") List<ReportWidgetPosition> positions,
                                  @JsonProperty("delivery") ReportDelivery delivery,
                                  @JsonProperty("timezone") Optional<DateTimeZone> timezone,
                                  @Nullable @JsonProperty("layout") ReportLayout layout,
                                  @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues,
                                  @JsonProperty("hide_widget_description") boolean hideWidgetDescription,
                                  @JsonProperty("hide_widget_query") boolean hideWidgetQuery,
                                  @JsonProperty("created_at") DateTime createdAt) {
    /** Missing lists and maps are empty, a missing delivery is the default one. */
    public ReportConfiguration {
        // Runs on every construction, whether Jackson or the Builder creates the record, so a
        // document lacking "widgets" loads with an empty list instead of null.
        widgets = widgets == null ? List.of() : widgets;
        positions = positions == null ? List.of() : positions;
        // The default delivery is whatever an empty ReportDelivery builder produces.
        delivery = delivery == null ? ReportDelivery.builder().build() : delivery;
        // A null Optional becomes empty, so timezone is never null, only empty.
        timezone = timezone == null ? Optional.empty() : timezone;
        // These defaults are immutable, so adding to widgets, positions or parameterValues of a
        // report that got them throws UnsupportedOperationException.
        parameterValues = parameterValues == null ? Map.of() : parameterValues;
    }

    /** A new report, created now. */
    public static Builder builder() {
        // Only builder() stamps createdAt. toBuilder keeps the stored time, and a Builder made
        // directly leaves it null.
        return new Builder().createdAt(DateTime.now(DateTimeZone.UTC));
    }

    public Builder toBuilder() {
        // Copies every component, id and createdAt included, so changing only the title and
        // building gives the same stored report with a new title.
        return new Builder()
                .id(id)
                .title(title)
                .subtitle(subtitle)
                .logo(logo)
                .description(description)
                .widgets(widgets)
                .positions(positions)
                .delivery(delivery)
                .timezone(timezone)
                .layout(layout)
                .parameterValues(parameterValues)
                .hideWidgetDescription(hideWidgetDescription)
                .hideWidgetQuery(hideWidgetQuery)
                .createdAt(createdAt);
    }

    /**
     * Holds no defaults of its own. On build, the record constructor fills in unset lists, map,
     * delivery and timezone, while title, layout and createdAt stay null.
     */
    public static class Builder {
        private String id;
        private String title;
        private String subtitle;
        private String logo;
        private String description;
        private List<ReportWidget> widgets;
        private List<ReportWidgetPosition> positions;
        private ReportDelivery delivery;
        private Optional<DateTimeZone> timezone;
        private ReportLayout layout;
        private Map<String, Parameter.Binding> parameterValues;
        private boolean hideWidgetDescription;
        private boolean hideWidgetQuery;
        private DateTime createdAt;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder logo(String logo) {
            this.logo = logo;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder widgets(List<ReportWidget> widgets) {
            this.widgets = widgets;
            return this;
        }

        public Builder positions(List<ReportWidgetPosition> positions) {
            this.positions = positions;
            return this;
        }

        public Builder delivery(ReportDelivery delivery) {
            this.delivery = delivery;
            return this;
        }

        /**
         * Takes the Optional itself. Passing null is allowed and becomes empty on build.
         */
        public Builder timezone(Optional<DateTimeZone> timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder layout(ReportLayout layout) {
            this.layout = layout;
            return this;
        }

        public Builder parameterValues(Map<String, Parameter.Binding> parameterValues) {
            this.parameterValues = parameterValues;
            return this;
        }

        public Builder hideWidgetDescription(boolean hideWidgetDescription) {
            this.hideWidgetDescription = hideWidgetDescription;
            return this;
        }

        public Builder hideWidgetQuery(boolean hideWidgetQuery) {
            this.hideWidgetQuery = hideWidgetQuery;
            return this;
        }

        /**
         * Setting this replaces the creation time that builder() stamped.
         */
        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public ReportConfiguration build() {
            // The arguments follow component order, so a new component needs its place here, in
            // toBuilder and among the Builder fields.
            return new ReportConfiguration(id, title, subtitle, logo, description, widgets, positions, delivery,
                    timezone, layout, parameterValues, hideWidgetDescription, hideWidgetQuery, createdAt);
        }
    }
}
