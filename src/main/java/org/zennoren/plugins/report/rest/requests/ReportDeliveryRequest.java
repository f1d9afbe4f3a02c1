package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The new delivery of a report.
 */
public record ReportDeliveryRequest(@JsonProperty("delivery") ReportDelivery delivery) {
}
