// Host stand-in: a scheduler schedule that runs its trigger once.
package org.zennoren.scheduler.schedule;

import java.util.Optional;

import org.joda.time.DateTime;
import org.zennoren.scheduler.JobSchedule;

public record OnceJobSchedule() implements JobSchedule {
    public static final String TYPE_NAME = "once";

    public static OnceJobSchedule create() {
        return new OnceJobSchedule();
    }

    @Override
    public Optional<DateTime> nextTime(DateTime now) {
        return Optional.empty();
    }
}
