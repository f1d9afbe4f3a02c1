// Host stand-in: the scheduler's runner: every second it locks due triggers and runs their jobs.
package org.zennoren.scheduler;

import com.google.common.util.concurrent.AbstractScheduledService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locks each due RUNNABLE trigger for this node (RUNNING), builds its job with the factory registered
 * for its definition's config type, runs it on a worker, and applies the update the run returns. A
 * failed run ends the trigger in ERROR, or as its {@link JobExecutionException} says.
 */
@Singleton
public class JobSchedulerService extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(JobSchedulerService.class);
    private static final int WORKERS = 4;

    private final DBJobTriggerService triggerService;
    private final DBJobDefinitionService definitionService;
    private final Map<String, Job.Factory<? extends Job>> jobFactories;
    private final String owner;
    private final Semaphore freeWorkers = new Semaphore(WORKERS);
    private final ExecutorService workers = Executors.newFixedThreadPool(WORKERS, runnable -> {
        final Thread thread = new Thread(runnable, "scheduler-worker");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public JobSchedulerService(DBJobTriggerService triggerService,
                               DBJobDefinitionService definitionService,
                               Map<String, Job.Factory<? extends Job>> jobFactories,
                               NodeId nodeId) {
        this.triggerService = triggerService;
        this.definitionService = definitionService;
        this.jobFactories = jobFactories;
        this.owner = nodeId.toString();
    }

    @Override
    protected void startUp() {
        // Triggers this node held when it last stopped without releasing them are due again.
        final long released = triggerService.releaseLocksOf(owner);
        if (released > 0) {
            LOG.info("Released {} scheduler triggers left locked by this node", released);
        }
    }

    @Override
    protected void runOneIteration() {
        try {
            while (isRunning() && freeWorkers.tryAcquire()) {
                final Optional<JobTriggerDto> trigger = triggerService.nextRunnableTrigger(owner, DateTime.now(DateTimeZone.UTC));
                if (trigger.isEmpty()) {
                    freeWorkers.release();
                    return;
                }
                workers.execute(() -> {
                    try {
                        run(trigger.get());
                    } finally {
                        freeWorkers.release();
                    }
                });
            }
        } catch (RuntimeException e) {
            // An escaping exception would stop the service for good.
            LOG.warn("Could not pick due scheduler triggers", e);
        }
    }

    private void run(JobTriggerDto trigger) {
        JobTriggerUpdate update;
        try {
            final JobDefinitionDto definition = definitionService.get(trigger.jobDefinitionId())
                    .orElseThrow(() -> new IllegalStateException("No job definition " + trigger.jobDefinitionId()));
            final Job.Factory<? extends Job> factory = jobFactories.get(definition.config().type());
            if (factory == null) {
                throw new IllegalStateException("No job type " + definition.config().type());
            }
            LOG.debug("Running trigger {} of job definition {}", trigger.id(), definition.id());
            update = factory.create(definition)
                    .execute(new JobExecutionContext(trigger, definition, triggerService, () -> !isRunning()));
        } catch (JobExecutionException e) {
            LOG.warn("Trigger {} failed: {}", trigger.id(), e.getMessage(), e);
            update = e.getUpdate();
        } catch (Exception e) {
            LOG.warn("Trigger {} failed", trigger.id(), e);
            update = JobTriggerUpdate.withError(trigger);
        }
        try {
            triggerService.releaseTrigger(trigger, owner, update);
        } catch (RuntimeException e) {
            LOG.warn("Could not release trigger {}", trigger.id(), e);
        }
    }

    @Override
    protected void shutDown() throws InterruptedException {
        // Running jobs see isShuttingDown() and may end early; they are waited for a short while.
        workers.shutdown();
        if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
            LOG.warn("Scheduler jobs still running at shutdown");
        }
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(1, 1, TimeUnit.SECONDS);
    }
}
