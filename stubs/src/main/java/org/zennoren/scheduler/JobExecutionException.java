// Host stand-in: a failed scheduler job run, carrying the update to apply to its trigger.
package org.zennoren.scheduler;

public class JobExecutionException extends Exception {
    private final JobTriggerDto trigger;
    private final JobTriggerUpdate update;

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update) {
        super(message);
        this.trigger = trigger;
        this.update = update;
    }

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update, Throwable cause) {
        super(message, cause);
        this.trigger = trigger;
        this.update = update;
    }

    public JobTriggerDto getTrigger() {
        return trigger;
    }

    public JobTriggerUpdate getUpdate() {
        return update;
    }
}
