/*
 * Carries one dashboard widget's details for a report response. It holds the widget's source
 * widget and dashboard ids, its position among the report's widgets, and the query, filters, time
 * range and streams its search uses, plus its config map. The create factory forwards to the
 * canonical constructor in the same argument order, so either can be used.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A dashboard widget as a report shows it: its dashboard, title, type and owner, its position in
 * the report, and what its search is narrowed by.
 */
public record ReportDashboardWidget(@JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                    @JsonProperty("dashboard_id") String dashboardId,
                                    @JsonProperty("title") Optional<String> title,
                                    @JsonProperty("type") String type,
                                    @JsonProperty("owner") String owner,
                                    @JsonProperty("position") int position,
                                    @JsonProperty("query") Optional<BackendQuery> query,
                                    @JsonProperty("filters") List<UsedSearchFilter> filters,
                                    @JsonProperty("timerange") Optional<TimeRange> timerange,
                                    @JsonProperty("streams") Set<String> streams,
                                    @JsonProperty("config") Map<String, Object> config) {
    /**
     * Forwards every argument unchanged and fills in no defaults, so a null passed here stays null
     * in the record. Title, query and time range use Optional to mark their absence instead.
     */
    public static ReportDashboardWidget create(String dashboardWidgetId,
                                               String dashboardId,
                                               Optional<String> title,
                                               String type,
                                               String owner,
                                               int position,
                                               Optional<BackendQuery> query,
                                               List<UsedSearchFilter> filters,
                                               Optional<TimeRange> timerange,
                                               Set<String> streams,
                                               Map<String, Object> config) {
        return new ReportDashboardWidget(dashboardWidgetId, dashboardId, title, type, owner, position,
                query, filters, timerange, streams, config);
    }
}
