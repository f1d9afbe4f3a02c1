package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The problems found in a Sigma rule's source, and whether it is a temporal correlation.
 */
public record SigmaRuleValidationResponse(@JsonProperty("errors") List<String> errors, @JsonProperty("is_temporal") boolean isTemporal) {
}
