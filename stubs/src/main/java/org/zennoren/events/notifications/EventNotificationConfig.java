// Host stand-in: the configuration of an event notification, typed by its registered name.
package org.zennoren.events.notifications;

public interface EventNotificationConfig {
    String type();
}
