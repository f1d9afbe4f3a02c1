// Host stand-in: a stored event notification, in the "event_notifications" collection.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record NotificationDto(@Id @ObjectId String id,
                              @JsonProperty("title") String title,
                              @JsonProperty("config") EventNotificationConfig config) {
}
