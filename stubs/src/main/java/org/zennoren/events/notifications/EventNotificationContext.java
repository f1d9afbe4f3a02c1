// Host stand-in: what a notification is handed when an event fires it.
package org.zennoren.events.notifications;

import java.util.Optional;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.EventDefinitionDto;

public record EventNotificationContext(String notificationId, EventNotificationConfig notificationConfig, EventDto event,
                                       Optional<EventDefinitionDto> eventDefinition) {
}
