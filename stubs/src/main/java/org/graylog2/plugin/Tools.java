// Host stand-in: the host's small helpers (the current time in UTC).
package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Tools {
    private Tools() {
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
