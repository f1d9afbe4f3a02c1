/*
 * Event notification that hands each event context it runs for to the investigation service, which
 * files the event into an investigation. Its only other work is turning the service's IOException
 * into the EventNotificationException that execute declares.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import jakarta.inject.Inject;

import java.io.IOException;

import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;

/**
 * The notification type that files the event in an investigation.
 */
public class CreateInvestigationNotification implements EventNotification {
    /**
     * Adds nothing to EventNotification.Factory; it only gives this notification its own factory
     * type.
     */
    public interface Factory extends EventNotification.Factory {
    }

    private final InvestigationService investigationService;

    @Inject
    public CreateInvestigationNotification(InvestigationService investigationService) {
        this.investigationService = investigationService;
    }

    @Override
    public void execute(EventNotificationContext ctx) throws EventNotificationException {
        try {
            investigationService.handleAlertNotification(ctx);
        } catch (IOException e) {
            // The IOException is kept as the cause, so its stack trace travels with the new
            // exception.
            throw new EventNotificationException(e.getMessage(), e);
        }
    }
}
