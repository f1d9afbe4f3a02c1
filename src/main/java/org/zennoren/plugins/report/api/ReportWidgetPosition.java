package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where a widget of the report is placed: its row and column in the report's layout.
 */
public record ReportWidgetPosition(@JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                   @JsonProperty("row") int row,
                                   @JsonProperty("col") int col) {
}
