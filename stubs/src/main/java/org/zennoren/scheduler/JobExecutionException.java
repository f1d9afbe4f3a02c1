// Host stand-in: a failed scheduler job run, carrying the update to apply to its trigger.
package org.zennoren.scheduler;

public class JobExecutionException extends Exception {
    private final JobTriggerUpdate update;

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update) {
        super(message);
        this.update = update;
    }

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update, Throwable cause) {
        super(message, cause);
        this.update = update;
    }

    public JobTriggerUpdate getUpdate() {
        return update;
    }
}
