// Host stand-in: the stored event definitions, the "event_definitions" collection.
package org.zennoren.events.processor;

import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DBEventDefinitionService {
    public static final String COLLECTION_NAME = "event_definitions";

    private final MongoCollection<EventDefinitionDto> collection;
    private final MongoUtils<EventDefinitionDto> mongoUtils;

    @Inject
    public DBEventDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, EventDefinitionDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<EventDefinitionDto> get(@Nullable String id) {
        return id == null ? Optional.empty() : mongoUtils.getById(id);
    }

    /** Inserts a definition without id, giving it a new one; replaces (or puts in place) one with an id. */
    public EventDefinitionDto save(EventDefinitionDto definition) {
        final EventDefinitionDto stamped = definition.toBuilder().updatedAt(DateTime.now(DateTimeZone.UTC)).build();
        if (stamped.id() == null) {
            final String id = MongoUtils.insertedIdAsString(collection.insertOne(stamped));
            return stamped.toBuilder().id(id).build();
        }
        collection.replaceOne(MongoUtils.idEq(stamped.id()), stamped, new ReplaceOptions().upsert(true));
        return stamped;
    }

    /** Sets the stored state of a definition without touching its other fields. */
    public void updateState(String id, EventDefinition.State state) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set("state", state.name()));
    }

    public void delete(String id) {
        mongoUtils.deleteById(id);
    }
}
