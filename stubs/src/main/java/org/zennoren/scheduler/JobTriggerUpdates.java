// Host stand-in: the trigger updates a scheduler job run can compute from its trigger's schedule.
package org.zennoren.scheduler;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JobTriggerUpdates {
    private final JobTriggerDto trigger;

    public JobTriggerUpdates(JobTriggerDto trigger) {
        this.trigger = trigger;
    }

    /** The schedule's next time after now, or no next time when the schedule has none. */
    public JobTriggerUpdate scheduleNextExecution() {
        return trigger.schedule().nextTime(DateTime.now(DateTimeZone.UTC))
                .map(JobTriggerUpdate::withNextTime)
                .orElseGet(JobTriggerUpdate::withoutNextTime);
    }

    /** Runs the trigger again after the given time, whatever its schedule. */
    public JobTriggerUpdate retryIn(long duration, TimeUnit unit) {
        return JobTriggerUpdate.withNextTime(DateTime.now(DateTimeZone.UTC).plus(unit.toMillis(duration)));
    }
}
