package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

/**
 * A detector's state (DISABLED, INIT, RUNNING) and error, as its profile tells them.
 */
public record DetectorProfile(@JsonProperty("state") String state, @JsonProperty("error") @Nullable JsonNode error) {
}
