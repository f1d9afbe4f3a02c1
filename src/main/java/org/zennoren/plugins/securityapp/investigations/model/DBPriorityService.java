/*
 * Looks up investigation priorities, mapped to Priority objects, in the "investigation_priorities"
 * MongoDB collection by their numeric "priority" value.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.securityapp.common.model.Priority;

import static com.mongodb.client.model.Filters.eq;

/**
 * The priorities that investigations may take.
 */
public class DBPriorityService {
    public static final String COLLECTION_NAME = "investigation_priorities";

    private final MongoCollection<Priority> collection;

    @Inject
    public DBPriorityService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Priority.class);
    }

    public Optional<Priority> getByValue(Integer priority) {
        // first() returns null when nothing matches, which becomes an empty Optional. If several
        // documents share the same value, the one the query returns first is used.
        return Optional.ofNullable(collection.find(eq("priority", priority)).first());
    }
}
