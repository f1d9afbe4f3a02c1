// Host stand-in: the configuration of an event notification, typed by its registered name in "type".
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfig {
    String type();
}
