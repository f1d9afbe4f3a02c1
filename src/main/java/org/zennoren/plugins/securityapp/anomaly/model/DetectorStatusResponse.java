package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The cluster's answer to starting or stopping a detector.
 */
public record DetectorStatusResponse(@JsonProperty("_id") String id, @JsonProperty("_version") @Nullable Long version) {
}
