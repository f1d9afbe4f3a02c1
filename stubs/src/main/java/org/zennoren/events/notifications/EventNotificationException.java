// Host stand-in: a notification that could not be carried out.
package org.zennoren.events.notifications;

public class EventNotificationException extends Exception {
    public EventNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
