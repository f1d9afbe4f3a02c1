package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * The distinct owners, definitions and statuses of security events.
 */
public record SecurityEventFilterOptions(@JsonProperty("_id") @Nullable String id,
                                         @JsonProperty("owner") @Nullable Set<String> owner,
                                         @JsonProperty("event_definition_id") @Nullable Set<String> eventDefinitionId,
                                         @JsonProperty("status") @Nullable Set<String> status) {
}
