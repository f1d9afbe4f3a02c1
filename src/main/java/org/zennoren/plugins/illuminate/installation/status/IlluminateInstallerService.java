/*
 * Queues install tasks, runs each through the injected executor, and tracks which are queued,
 * running and last finished so getStatus can answer from any thread. These three fields are read
 * and changed only under the instance lock.
 */
package org.zennoren.plugins.illuminate.installation.status;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.illuminate.IlluminateModule;

/**
 * Runs install tasks one after another on the installer's single thread and reports the state of the running task,
 * else of the next queued one, else of the last finished one.
 */
public class IlluminateInstallerService {
    private final ScheduledExecutorService executor;
    private final Deque<InstallTask> queued = new ArrayDeque<>();
    private InstallTask running;
    private InstallTask lastFinished;

    @Inject
    public IlluminateInstallerService(@Named(IlluminateModule.ILLUMINATE_INSTALLER_EXECUTOR) ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * The task is queued under the lock before it reaches the executor, so getStatus reports it
     * from the moment it is submitted.
     */
    public void submitInstallTask(InstallTask task) {
        synchronized (this) {
            queued.add(task);
        }
        executor.execute(() -> run(task));
    }

    private void run(InstallTask task) {
        // The task leaves the queue and becomes the running one in one locked step, so getStatus
        // always finds it in one of the two.
        synchronized (this) {
            queued.remove(task);
            running = task;
        }
        try {
            task.run();
        } finally {
            // This runs even when the task throws, so a failed run still clears running and
            // becomes the last finished task.
            synchronized (this) {
                running = null;
                lastFinished = task;
            }
        }
    }

    public synchronized IlluminateInstallationStatus getStatus() {
        if (running != null) {
            return running.status();
        }
        if (!queued.isEmpty()) {
            return queued.peekFirst().status();
        }
        return lastFinished == null ? IlluminateInstallationStatus.none() : lastFinished.status();
    }
}
