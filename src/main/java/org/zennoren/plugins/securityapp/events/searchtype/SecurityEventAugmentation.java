package org.zennoren.plugins.securityapp.events.searchtype;

import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;

/**
 * Whether an event list asks for security event fields, which only the security app knows.
 */
public final class SecurityEventAugmentation {
    private SecurityEventAugmentation() {
    }

    public static boolean usesExtendedCapabilities(EventList eventList) {
        return DBSecurityEventService.queryContainsSecurityEventFields(eventList.queryString());
    }
}
