// Host stand-in: cluster locks in MongoDB, one document per resource with its owner and expiry, refreshed while held.
package org.graylog2.cluster.lock;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

/** Holds the locks it acquired until it is closed; a lock whose holder stops refreshing it expires. */
public class RefreshingLockService implements AutoCloseable {
    public static final String COLLECTION = "cluster_locks";
    static final Duration LOCK_TTL = Duration.ofMinutes(1);
    private static final ScheduledExecutorService REFRESHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "lock-refresher");
        thread.setDaemon(true);
        return thread;
    });

    private final MongoCollection<Document> locks;
    private final Map<String, String> held = new ConcurrentHashMap<>();
    private ScheduledFuture<?> refresh;

    public interface Factory {
        RefreshingLockService create();
    }

    @Inject
    public RefreshingLockService(MongoConnection mongoConnection) {
        this.locks = mongoConnection.getMongoDatabase().getCollection(COLLECTION);
    }

    /** Takes the resource's lock for the owner (or renews it if the owner holds it) and keeps it until close. */
    public synchronized void acquireAndKeepLock(String resource, String owner) throws AlreadyLockedException {
        if (!lock(resource, owner)) {
            throw new AlreadyLockedException("Resource <" + resource + "> is locked by another owner");
        }
        held.put(resource, owner);
        if (refresh == null) {
            final long period = LOCK_TTL.toMillis() / 3;
            refresh = REFRESHER.scheduleAtFixedRate(() -> held.forEach(this::lock), period, period, TimeUnit.MILLISECONDS);
        }
    }

    private boolean lock(String resource, String owner) {
        final Date now = new Date();
        try {
            // Matches a free (expired) lock or one of the same owner; a lock held by another owner makes the upsert
            // insert a second document with the same id, which the unique id refuses.
            locks.updateOne(Filters.and(Filters.eq("_id", resource),
                            Filters.or(Filters.lt("expires_at", now), Filters.eq("owner", owner))),
                    Updates.combine(Updates.set("owner", owner), Updates.set("expires_at", Date.from(now.toInstant().plus(LOCK_TTL)))),
                    new UpdateOptions().upsert(true));
            return true;
        } catch (MongoWriteException e) {
            if (e.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                return false;
            }
            throw e;
        }
    }

    /** Releases every lock this service holds. */
    @Override
    public synchronized void close() {
        if (refresh != null) {
            refresh.cancel(false);
            refresh = null;
        }
        held.forEach((resource, owner) -> locks.deleteOne(Filters.and(Filters.eq("_id", resource), Filters.eq("owner", owner))));
        held.clear();
    }
}
