/*
 * Runs a stored notification for a security event. It loads the security event, then the
 * notification, then picks the factory registered for the notification config's type. It builds a
 * fresh notification and executes it with a context made from the notification and the event.
 * Every failure of the run comes back as one EventNotificationFailure naming both ids.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;
import org.zennoren.events.notifications.NotificationDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResponse;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Runs a stored event notification for a security event, through the handler of the notification's type.
 */
public class SecurityEventNotificationService {
    private final SecurityEventService securityEventService;
    private final DBNotificationService notificationService;
    /**
     * Keyed by notification type string, as read from the notification config.
     */
    private final Map<String, EventNotification.Factory> notificationFactories;

    @Inject
    public SecurityEventNotificationService(SecurityEventService securityEventService, DBNotificationService notificationService,
                                            Map<String, EventNotification.Factory> notificationFactories) {
        this.securityEventService = securityEventService;
        this.notificationService = notificationService;
        this.notificationFactories = notificationFactories;
    }

    /** An unknown event or notification is an IllegalArgumentException; a failing one an EventNotificationFailure. */
    public SecurityEventNotificationResponse executeNotificationForSecurityEvent(String eventId, String notificationId, Subject subject)
            throws EventNotificationFailure {
        // The event is loaded first, so a bad event id fails before the notification is looked up.
        final SecurityEvent event = securityEventService.getSecurityEvent(eventId, subject);
        final NotificationDto notification = notificationService.get(notificationId)
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find notification with ID '%s'.", notificationId)));
        final EventNotification.Factory factory = notificationFactories.get(notification.config().type());
        // An unregistered type is reported as a failure with no cause, not as an
        // IllegalArgumentException.
        if (factory == null) {
            throw new EventNotificationFailure(f("Unknown notification type '%s'.", notification.config().type()), null);
        }
        try {
            // Creates a new notification for each call. The context holds the notification id, its
            // config, the security event's underlying event and an empty Optional.
            factory.create().execute(new EventNotificationContext(notificationId, notification.config(), event.event(), Optional.empty()));
        } catch (EventNotificationException | RuntimeException e) {
            throw new EventNotificationFailure(f("Failed to run notification '%s' for event '%s'.", notificationId, eventId), e);
        }
        // The response only echoes the two ids.
        return new SecurityEventNotificationResponse(eventId, notificationId);
    }
}
