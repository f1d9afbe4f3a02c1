/*
 * Plugin wiring for investigations. It registers the investigations REST resource and one
 * notification type, which ties the config's type name to its config class, the notification class
 * and that notification's factory.
 */
package org.zennoren.plugins.securityapp.investigations;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotification;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;

/**
 * Registers the investigations' REST resource and the notification type that files events in investigations.
 */
public class InvestigationsModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(InvestigationResource.class);
        // All three classes are registered under the type name that the config class declares, so
        // the config, the notification and its factory always travel together.
        addNotificationType(CreateInvestigationNotificationConfig.TYPE_NAME, CreateInvestigationNotificationConfig.class,
                CreateInvestigationNotification.class, CreateInvestigationNotification.Factory.class);
    }
}
