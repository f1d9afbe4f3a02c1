package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The fields to change of one investigation of a bulk request.
 */
public record BulkUpdateRequest(@JsonProperty("id") String id,
                                @JsonProperty("name") @Nullable String name,
                                @JsonProperty("priority") @Nullable Integer priority,
                                @JsonProperty("status") @Nullable String status,
                                @JsonProperty("assigned_to") @Nullable String assignedTo,
                                @JsonProperty("archived") @Nullable Boolean archived) {
}
