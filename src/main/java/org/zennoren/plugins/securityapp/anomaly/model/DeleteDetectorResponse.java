package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The cluster's answer to deleting a detector.
 */
public record DeleteDetectorResponse(@JsonProperty("_id") String id, @JsonProperty("result") String result) {
}
