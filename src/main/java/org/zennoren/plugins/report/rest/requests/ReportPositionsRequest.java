package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.report.api.ReportWidgetPosition;

/**
 * The new widget positions of a report.
 */
public record ReportPositionsRequest(@JsonProperty("positions") List<ReportWidgetPosition> positions) {
}
