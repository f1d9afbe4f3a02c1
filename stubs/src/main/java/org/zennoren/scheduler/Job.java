// Host stand-in: a job type of the host's job scheduler, made by its factory from a job definition.
package org.zennoren.scheduler;

public interface Job {
    /**
     * Runs the job for one due trigger and says what happens to the trigger next. A job type that has
     * no body in this build fails its triggers.
     */
    default JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no body in this build");
    }

    interface Factory<TYPE extends Job> {
        TYPE create(JobDefinitionDto jobDefinition);
    }
}
