package org.zennoren.plugins.datawarehouse.iceberg.query.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.jobs.SearchJobIdentifier;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * The search jobs whose data lake queries run on this node. Cancelling a job interrupts its
 * execution, which ends the query as CANCELLED, and marks its stored state CANCELLED if it is still
 * running.
 */
@Singleton
public class DataLakeSearchJobService implements SearchJobService {
    private final SearchJobStateService searchJobStateService;
    private final Map<String, RunningJob> runningJobs = new ConcurrentHashMap<>();

    private record RunningJob(SearchJobIdentifier identifier, Future<?> execution) {
    }

    @Inject
    public DataLakeSearchJobService(final SearchJobStateService searchJobStateService) {
        this.searchJobStateService = searchJobStateService;
    }

    /**
     * Records that this node runs the job's query as the given execution, so that {@link #cancel}
     * can stop it. Finished executions are forgotten.
     */
    public void register(final SearchJob searchJob, final Future<?> execution) {
        runningJobs.values().removeIf(job -> job.execution().isDone());
        final SearchJobIdentifier identifier = searchJob.getSearchJobIdentifier();
        runningJobs.put(identifier.id(), new RunningJob(identifier, execution));
    }

    /**
     * Stops the job with the given id if the user started it: interrupts its execution on this node
     * and marks its stored state CANCELLED while it is RUNNING. Jobs of other users are left alone.
     */
    @Override
    public void cancel(final String jobId, final SearchUser searchUser) {
        final RunningJob running = runningJobs.get(jobId);
        if (running != null && running.identifier().owner().equals(searchUser.username())) {
            runningJobs.remove(jobId);
            running.execution().cancel(true);
        }
        searchJobStateService.get(jobId)
                .filter(state -> state.owner().equals(searchUser.username()))
                .filter(state -> state.status() == SearchJobStatus.RUNNING)
                .ifPresent(state -> searchJobStateService.update(state.toBuilder().status(SearchJobStatus.CANCELLED).build()));
    }
}
