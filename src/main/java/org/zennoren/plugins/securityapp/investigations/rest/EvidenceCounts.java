package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How much evidence of each kind an investigation holds.
 */
public record EvidenceCounts(@JsonProperty("logs") int logs,
                             @JsonProperty("events") int events,
                             @JsonProperty("searches") int searches,
                             @JsonProperty("dashboards") int dashboards) {
}
