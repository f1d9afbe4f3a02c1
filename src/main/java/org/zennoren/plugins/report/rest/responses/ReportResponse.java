package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.views.search.Parameter;

/**
 * A report with the details of its dashboard widgets and the parameters of their searches, by name.
 */
public record ReportResponse(@JsonProperty("report") ReportConfiguration report,
                             @JsonProperty("widgets") List<ReportDashboardWidget> widgets,
                             @JsonProperty("parameters") Map<String, Parameter> parameters) {
    public static ReportResponse create(ReportConfiguration report,
                                        List<ReportDashboardWidget> widgets,
                                        Map<String, Parameter> parameters) {
        return new ReportResponse(report, widgets, parameters);
    }
}
