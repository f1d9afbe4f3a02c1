package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.views.search.Parameter;

/**
 * A report with the parameters of its widgets' searches, by name, without the widget details.
 */
public record ReportResponseShort(@JsonProperty("report") ReportConfiguration report,
                                  @JsonProperty("parameters") Map<String, Parameter> parameters) {
    public static ReportResponseShort create(ReportConfiguration report, Map<String, Parameter> parameters) {
        return new ReportResponseShort(report, parameters);
    }
}
