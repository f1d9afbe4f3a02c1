/*
 * A JSON-bound request that defaults its status; owner and notes may be absent.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * Opens a security event for an indexed event.
 */
public record CreateSecurityEventRequest(@JsonProperty("event_id") String eventId,
                                         @JsonProperty("status") SecurityEvent.Status status,
                                         @JsonProperty("owner") @Nullable String owner,
                                         @JsonProperty("notes") @Nullable String notes) implements SecurityEventRequest {
    /**
     * The compact constructor runs on every construction, including Jackson's. A missing or null
     * status becomes NEW, so {"event_id":"x"} yields status NEW with null owner and notes.
     */
    public CreateSecurityEventRequest {
        status = status == null ? SecurityEvent.Status.NEW : status;
    }
}
