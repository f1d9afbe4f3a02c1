package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * Notifications to add to the event definitions of the rules with these ids.
 */
public record BulkConfigUpdateRequest(@JsonProperty("ids") List<String> ids,
                                      @JsonProperty("notifications") Set<String> notifications) {
}
