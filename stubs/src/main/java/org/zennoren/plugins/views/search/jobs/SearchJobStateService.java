// Host stand-in: the stored search job states in MongoDB ("search_job_states"), one per job, newest per user first.
package org.zennoren.plugins.views.search.jobs;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class SearchJobStateService {
    public static final String COLLECTION_NAME = "search_job_states";

    private final MongoCollection<SearchJobState> collection;

    @Inject
    public SearchJobStateService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SearchJobState.class);
    }

    /** Stores the state of a new job and returns it. */
    public SearchJobState create(SearchJobState state) {
        collection.insertOne(state);
        return state;
    }

    /** Replaces the stored state of the job, stamped with the time of the change; false if the job has no stored state (e.g. it was reset). */
    public boolean update(SearchJobState state) {
        final SearchJobState stamped = new SearchJobState(state.id(), state.searchId(), state.owner(), state.executingNodeId(), state.query(),
                state.status(), state.progress(), state.errors(), state.result(), state.createdAt(), DateTime.now(DateTimeZone.UTC));
        return collection.replaceOne(Filters.eq("_id", state.id()), stamped).getMatchedCount() > 0;
    }

    public Optional<SearchJobState> get(String id) {
        return Optional.ofNullable(collection.find(Filters.eq("_id", id)).first());
    }

    /** The state of the job the user started last. */
    public Optional<SearchJobState> getLatestForUser(String owner) {
        return Optional.ofNullable(collection.find(Filters.eq("owner", owner))
                .sort(Sorts.descending("created_at", "_id"))
                .first());
    }

    public Optional<SearchJobExecutionState> getExecutionState(String id) {
        return get(id).map(SearchJobExecutionState::of);
    }

    public Optional<SearchJobExecutionState> getExecutionStateForLatestUserJob(String owner) {
        return getLatestForUser(owner).map(SearchJobExecutionState::of);
    }

    /** Removes the user's stored job states, so the user has no active job any more, and returns the latest of them. */
    public Optional<SearchJobState> resetLatestForUser(String owner) {
        final Optional<SearchJobState> latest = getLatestForUser(owner);
        latest.ifPresent(state -> collection.deleteMany(Filters.eq("owner", owner)));
        return latest;
    }
}
