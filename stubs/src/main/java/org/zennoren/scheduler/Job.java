// Host stand-in: a job type of the host's job scheduler, made by its factory from a job definition.
package org.zennoren.scheduler;

public interface Job {
    interface Factory<TYPE extends Job> {
        TYPE create(JobDefinitionDto jobDefinition);
    }
}
