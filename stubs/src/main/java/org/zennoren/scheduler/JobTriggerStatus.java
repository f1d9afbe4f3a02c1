// Host stand-in: the states of a scheduler trigger.
package org.zennoren.scheduler;

public enum JobTriggerStatus {
    /** Waiting for its next time. */
    RUNNABLE,
    /** Locked by a runner that executes its job. */
    RUNNING,
    /** Done; it has no next time. */
    COMPLETE,
    /** Its job failed. */
    ERROR,
    /** Cancelled before it was done. */
    CANCELLED
}
