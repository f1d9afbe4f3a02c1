// Host stand-in: a notification type's handler, made by the factory registered under the type's name.
package org.zennoren.events.notifications;

public interface EventNotification {
    void execute(EventNotificationContext ctx) throws EventNotificationException;

    interface Factory {
        EventNotification create();
    }
}
