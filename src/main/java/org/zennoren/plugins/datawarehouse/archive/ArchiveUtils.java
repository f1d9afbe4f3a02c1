package org.zennoren.plugins.datawarehouse.archive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Time helpers of the data lake archives.
 */
public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    /**
     * The end of the last full hour before the instant, e.g. 10:37:12 gives 10:00:00; a full hour
     * is returned unchanged.
     */
    public static Instant toPreviousHour(Instant instant) {
        return instant.truncatedTo(ChronoUnit.HOURS);
    }
}
