// Host stand-in: the scheduler's triggers, kept in MongoDB: creating, locking, progress, cancelling, releasing.
package org.zennoren.scheduler;

import com.google.common.collect.Streams;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

@Singleton
public class DBJobTriggerService {
    public static final String COLLECTION_NAME = "scheduler_triggers";
    private static final FindOneAndUpdateOptions RETURN_AFTER = new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER);

    private final MongoCollection<JobTriggerDto> collection;
    private final MongoUtils<JobTriggerDto> mongoUtils;

    @Inject
    public DBJobTriggerService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobTriggerDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<JobTriggerDto> get(String id) {
        return mongoUtils.getById(id);
    }

    /** Stores a new trigger, under a new id unless it has one. */
    public JobTriggerDto create(JobTriggerDto trigger) {
        final JobTriggerDto toStore = trigger.id() == null ? trigger.toBuilder().id(new ObjectId().toHexString()).build() : trigger;
        collection.insertOne(toStore);
        return toStore;
    }

    /** The stored trigger with the given trigger's id, stored first if there is none. */
    public JobTriggerDto getOrCreate(JobTriggerDto trigger) {
        final String id = Objects.requireNonNull(trigger.id(), "Trigger ID cannot be null");
        return get(id).orElseGet(() -> {
            try {
                return create(trigger);
            } catch (MongoException e) {
                if (!MongoUtils.isDuplicateKeyError(e)) {
                    throw e;
                }
                return get(id).orElseThrow(() -> e);
            }
        });
    }

    /** Replaces the stored trigger; false if there is none with its id. */
    public boolean update(JobTriggerDto trigger) {
        return collection.replaceOne(MongoUtils.idEq(Objects.requireNonNull(trigger.id())), trigger).getMatchedCount() > 0;
    }

    public boolean delete(String id) {
        return mongoUtils.deleteById(id);
    }

    /** The matching triggers; close the stream to close the cursor. */
    public Stream<JobTriggerDto> streamByQuery(Bson query) {
        final MongoCursor<JobTriggerDto> cursor = collection.find(query).iterator();
        return Streams.stream(cursor).onClose(cursor::close);
    }

    /**
     * Marks the first matching trigger cancelled. A running job sees the mark through its context; a
     * waiting one-off trigger ends as CANCELLED at once.
     */
    public Optional<JobTriggerDto> cancelTriggerByQuery(Bson query) {
        final JobTriggerDto marked = collection.findOneAndUpdate(query, Updates.set("is_cancelled", true), RETURN_AFTER);
        if (marked == null) {
            return Optional.empty();
        }
        if (marked.status() == JobTriggerStatus.RUNNABLE && marked.schedule() instanceof OnceJobSchedule) {
            return Optional.ofNullable(collection.findOneAndUpdate(
                    Filters.and(MongoUtils.idEq(marked.id()), Filters.eq("status", JobTriggerStatus.RUNNABLE.name())),
                    Updates.set("status", JobTriggerStatus.CANCELLED.name()), RETURN_AFTER)).or(() -> get(marked.id()));
        }
        return Optional.of(marked);
    }

    public boolean isCancelled(String id) {
        return get(id).map(JobTriggerDto::isCancelled).orElse(false);
    }

    public void updateProgress(JobTriggerDto trigger, int progress) {
        collection.updateOne(MongoUtils.idEq(trigger.id()), Updates.set("lock.progress", progress));
    }

    /** Locks the earliest due RUNNABLE trigger for the owner: RUNNING, progress 0, triggered now. */
    public Optional<JobTriggerDto> nextRunnableTrigger(String owner, DateTime now) {
        return Optional.ofNullable(collection.findOneAndUpdate(
                Filters.and(Filters.eq("status", JobTriggerStatus.RUNNABLE.name()), Filters.lte("next_time", now.toDate())),
                Updates.combine(Updates.set("status", JobTriggerStatus.RUNNING.name()),
                        Updates.set("lock", new org.bson.Document("owner", owner).append("last_lock_time", now.toDate()).append("progress", 0)),
                        Updates.set("triggered_at", now.toDate()),
                        Updates.inc("times_triggered", 1)),
                new FindOneAndUpdateOptions().sort(Sorts.ascending("next_time")).returnDocument(ReturnDocument.AFTER)));
    }

    /** Makes the triggers still RUNNING under the owner RUNNABLE again; how many. */
    public long releaseLocksOf(String owner) {
        return collection.updateMany(Filters.and(Filters.eq("status", JobTriggerStatus.RUNNING.name()), Filters.eq("lock.owner", owner)),
                Updates.combine(Updates.set("status", JobTriggerStatus.RUNNABLE.name()), Updates.set("lock.owner", null))).getModifiedCount();
    }

    /**
     * Applies a run's update to the trigger the owner holds: a next time makes it RUNNABLE again, a
     * status ends it in that status, neither ends it as COMPLETE. The lock and the cancel mark are cleared.
     */
    public boolean releaseTrigger(JobTriggerDto trigger, String owner, JobTriggerUpdate update) {
        final List<Bson> updates = new ArrayList<>(List.of(Updates.set("lock.owner", null), Updates.set("is_cancelled", false)));
        if (update.status().isPresent()) {
            updates.add(Updates.set("status", update.status().get().name()));
        } else if (update.nextTime().isPresent()) {
            updates.add(Updates.set("status", JobTriggerStatus.RUNNABLE.name()));
        } else {
            updates.add(Updates.set("status", JobTriggerStatus.COMPLETE.name()));
        }
        update.nextTime().ifPresent(nextTime -> updates.add(Updates.set("next_time", nextTime.toDate())));
        return collection.updateOne(Filters.and(MongoUtils.idEq(trigger.id()), Filters.eq("lock.owner", owner)),
                Updates.combine(updates)).getModifiedCount() > 0;
    }
}
