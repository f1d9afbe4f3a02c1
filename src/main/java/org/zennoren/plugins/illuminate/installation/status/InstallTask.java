package org.zennoren.plugins.illuminate.installation.status;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;

/**
 * One unit of installer work (install, enable or disable packs, activate a bundle) that the installer service runs on
 * its single thread. It records the steps it reaches and, if it fails, the failure text.
 */
public class InstallTask {
    private static final Logger LOG = LoggerFactory.getLogger(InstallTask.class);

    private final BundleService bundleService;
    private final InstallTaskParameters parameters;
    private final Work work;
    private final InstallStatus status = new InstallStatus();

    @Inject
    public InstallTask(BundleService bundleService,
                       @Assisted InstallTaskParameters parameters,
                       @Assisted Work work) {
        this.bundleService = bundleService;
        this.parameters = parameters;
        this.work = work;
        status.packTitles = packTitles();
    }

    /**
     * The current state of this task; in progress until {@link #run()} has finished.
     */
    public IlluminateInstallationStatus status() {
        return status.snapshot();
    }

    /**
     * Runs the work; a failure is logged and kept as the status' failure text, never thrown.
     */
    public void run() {
        status.start(packTitles());
        try {
            work.run(status);
            status.finish(null);
        } catch (Exception e) {
            LOG.error("Illuminate installation of version [{}] failed", parameters.version(), e);
            status.finish(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * Titles of the packs this task works on: the requested ones of its bundle version, and, when it activates a
     * bundle, the packs enabled in the active bundle that it carries over.
     */
    private Set<String> packTitles() {
        final Set<String> titles = new LinkedHashSet<>();
        bundleService.readOneByVersion(parameters.version()).ifPresent(bundle -> {
            bundle.packs().stream()
                    .filter(p -> parameters.packs().contains(p.packId()))
                    .map(ProcessingPackRecord::title)
                    .forEach(titles::add);
            bundle.spotlightPacks().stream()
                    .filter(p -> parameters.spotlightPacks().contains(p.packId()))
                    .map(SpotlightPackRecord::title)
                    .forEach(titles::add);
        });
        if (parameters.activateBundle()) {
            bundleService.getActiveBundle().map(BundleRecord::packs).ifPresent(packs -> packs.stream()
                    .filter(ProcessingPackRecord::enabled)
                    .map(ProcessingPackRecord::title)
                    .forEach(titles::add));
        }
        return titles;
    }

    /**
     * The work of a task, given the status to record its steps in.
     */
    @FunctionalInterface
    public interface Work {
        void run(InstallStatus status) throws Exception;
    }

    public interface Factory {
        InstallTask create(InstallTaskParameters parameters, Work work);
    }

    /**
     * Where a task's work records the steps it starts and completes.
     */
    public class InstallStatus {
        private final List<IlluminateInstallationStatus.ProgressStep> steps = new ArrayList<>();
        private Set<String> packTitles = Set.of();
        private boolean finished;
        private String errorMessage;
        private DateTime startedAt;
        private DateTime finishedAt;

        public synchronized void recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step step) {
            steps.add(new IlluminateInstallationStatus.ProgressStep(step, IlluminateInstallationStatus.ProgressStep.State.STARTED));
        }

        public synchronized void recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step step) {
            setState(step, IlluminateInstallationStatus.ProgressStep.State.COMPLETED_SUCCESS);
        }

        private void setState(IlluminateInstallationStatus.ProgressStep.Step step, IlluminateInstallationStatus.ProgressStep.State state) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                if (steps.get(i).step() == step) {
                    steps.set(i, new IlluminateInstallationStatus.ProgressStep(step, state));
                    return;
                }
            }
            steps.add(new IlluminateInstallationStatus.ProgressStep(step, state));
        }

        private synchronized void start(Set<String> titles) {
            packTitles = titles;
            startedAt = DateTime.now(DateTimeZone.UTC);
        }

        /** Ends the task; with a failure text, every step still started is marked failed. */
        private synchronized void finish(String failure) {
            errorMessage = failure;
            if (failure != null) {
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i).state() == IlluminateInstallationStatus.ProgressStep.State.STARTED) {
                        steps.set(i, new IlluminateInstallationStatus.ProgressStep(steps.get(i).step(), IlluminateInstallationStatus.ProgressStep.State.FAILED));
                    }
                }
            }
            finishedAt = DateTime.now(DateTimeZone.UTC);
            finished = true;
        }

        private synchronized IlluminateInstallationStatus snapshot() {
            return new IlluminateInstallationStatus(!finished, parameters.version(), Set.copyOf(packTitles),
                    List.copyOf(steps), errorMessage != null, errorMessage, startedAt, finishedAt);
        }
    }
}
