package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Changes to several investigations.
 */
public record BulkUpdateRequests(@JsonProperty("requests") List<BulkUpdateRequest> requests) {
}
