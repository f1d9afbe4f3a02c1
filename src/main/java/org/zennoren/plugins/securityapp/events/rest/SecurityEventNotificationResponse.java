package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The notification that ran for an event.
 */
public record SecurityEventNotificationResponse(@JsonProperty("event_id") String eventId,
                                                @JsonProperty("notification_id") String notificationId) {
}
