package org.zennoren.plugins.securityapp.events;

/**
 * A notification that failed for a security event.
 */
public class EventNotificationFailure extends Exception {
    public EventNotificationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
