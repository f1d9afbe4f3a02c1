package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The cluster's answer about one detector: its id, version and the detector.
 */
public record DetectorResponse(@JsonProperty("_id") String id,
                               @JsonProperty("_version") @Nullable Long version,
                               @JsonProperty("anomaly_detector") @Nullable AnomalyDetector anomalyDetector) {
}
