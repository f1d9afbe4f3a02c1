/*
 * Pairs report configurations with a total that the caller supplies. The total is not derived from
 * the list, so it can exceed the list's size, for example when the list is one page.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.report.api.ReportConfiguration;

/**
 * Reports and how many there are.
 */
public record ReportList(@JsonProperty("reports") List<ReportConfiguration> reports,
                         @JsonProperty("total") int total) {
    public static ReportList create(List<ReportConfiguration> reports, int total) {
        return new ReportList(reports, total);
    }
}
