// Host stand-in: the host's small helpers (the current time in UTC, logging a thread's uncaught exception).
package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public final class Tools {
    private Tools() {
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }

    /** Logs the exception that ended a thread. */
    public static class LogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Logger log;

        public LogUncaughtExceptionHandler(Logger log) {
            this.log = log;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            log.error("Thread {} failed by not catching exception: {}.", thread.getName(), throwable.getMessage(), throwable);
        }
    }
}
