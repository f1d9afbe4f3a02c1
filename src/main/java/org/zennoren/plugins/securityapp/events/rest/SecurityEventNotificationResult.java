package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * How running a notification for one event of a bulk request went.
 */
public record SecurityEventNotificationResult(@JsonProperty("status") Status status,
                                              @JsonProperty("response") @Nullable SecurityEventNotificationResponse response,
                                              @JsonProperty("error") @Nullable String error) {
    public enum Status {
        OK, FAILURE
    }
}
