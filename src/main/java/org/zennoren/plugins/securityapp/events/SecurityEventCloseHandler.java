package org.zennoren.plugins.securityapp.events;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Called once when a security event is closed or marked a false positive. No line of this build says what closing
 * changes elsewhere, so it changes nothing.
 */
public class SecurityEventCloseHandler {
    public void handleClose(SecurityEvent event, SearchUser searchUser) {
    }
}
