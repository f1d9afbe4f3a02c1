package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A detector found by a search.
 */
public record SearchHit(@JsonProperty("_id") String id, @JsonProperty("_source") AnomalyDetector source) {
}
