// Host stand-in: what a scheduler job run says happens to its trigger next.
package org.zennoren.scheduler;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A next time makes the trigger RUNNABLE again at that time; a status ends it in that status; neither
 * ends it as COMPLETE.
 */
public record JobTriggerUpdate(Optional<DateTime> nextTime, Optional<JobTriggerStatus> status) {
    public static JobTriggerUpdate withNextTime(DateTime nextTime) {
        return new JobTriggerUpdate(Optional.of(nextTime), Optional.empty());
    }

    public static JobTriggerUpdate withoutNextTime() {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withStatusAndNoNextTime(JobTriggerStatus status) {
        return new JobTriggerUpdate(Optional.empty(), Optional.of(status));
    }

    public static JobTriggerUpdate withError(JobTriggerDto trigger) {
        return withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }
}
