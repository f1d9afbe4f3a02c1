// Host stand-in: what a scheduler job sees of its run: the trigger, progress reports, cancel and shutdown.
package org.zennoren.scheduler;

import com.google.common.base.Suppliers;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final JobDefinitionDto definition;
    private final DBJobTriggerService triggerService;
    private final BooleanSupplier shuttingDown;
    private final Supplier<Boolean> cancelled;

    public JobExecutionContext(JobTriggerDto trigger, JobDefinitionDto definition,
                               DBJobTriggerService triggerService, BooleanSupplier shuttingDown) {
        this.trigger = trigger;
        this.definition = definition;
        this.triggerService = triggerService;
        this.shuttingDown = shuttingDown;
        // Jobs ask often (per message or file); the stored flag is read at most once a second.
        this.cancelled = Suppliers.memoizeWithExpiration(() -> triggerService.isCancelled(trigger.id()), Duration.ofSeconds(1));
    }

    public JobTriggerDto trigger() {
        return trigger;
    }

    public JobDefinitionDto definition() {
        return definition;
    }

    public JobTriggerUpdates jobTriggerUpdates() {
        return new JobTriggerUpdates(trigger);
    }

    /** Stores the job's progress, 0 to 100, on the trigger's lock. */
    public void updateProgress(int progress) {
        triggerService.updateProgress(trigger, progress);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isShuttingDown() {
        return shuttingDown.getAsBoolean();
    }
}
