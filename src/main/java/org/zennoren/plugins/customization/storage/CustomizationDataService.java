/*
 * Stores customization records in the customization_data MongoDB collection and looks them up by
 * type or by id. There are two write paths. saveOnlyOfType keeps one document per type by
 * replacing whichever document has the same type. save inserts or replaces by id. Both turn an
 * unacknowledged write into a CustomizationStorageException.
 */
package org.zennoren.plugins.customization.storage;

import com.google.common.primitives.Ints;
import com.mongodb.WriteConcern;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
class CustomizationDataService {
    public static final String COLLECTION_NAME = "customization_data";
    private final MongoCollection<CustomizationDataRecord> collection;
    private final MongoUtils<CustomizationDataRecord> mongoUtils;

    @Inject
    public CustomizationDataService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CustomizationDataRecord.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    /**
     * Returns every record whose type field equals the argument, loaded fully into a new list; an
     * unknown type gives an empty list.
     */
    public List<CustomizationDataRecord> getAllByType(String type) {
        return collection.find(Filters.eq("type", type))
                .into(new ArrayList<>());
    }

    public Optional<CustomizationDataRecord> getById(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Replaces the first document whose type matches data.type(), or inserts data when none
     * matches, so callers treating a type as a singleton get one stored record. The journaled
     * write concern makes the server acknowledge only after the write reaches its journal.
     */
    public CustomizationDataRecord saveOnlyOfType(CustomizationDataRecord data) throws CustomizationStorageException {
        final UpdateResult saveResult = collection
                .withWriteConcern(WriteConcern.JOURNALED)
                .replaceOne(Filters.eq("type", data.type()),
                        data,
                        new ReplaceOptions().upsert(true));
        if (saveResult.wasAcknowledged()) {
            return data;
        } else {
            throw new CustomizationStorageException("Failed to save customization data");
        }
    }

    public CustomizationDataRecord save(CustomizationDataRecord data) throws CustomizationStorageException {
        // A null id means a new record: it is inserted, and a copy is returned carrying the id the
        // database generated, since the argument itself still has none.
        if (data.id() == null) {
            final InsertOneResult insertOneResult = collection.insertOne(data);
            if (!insertOneResult.wasAcknowledged()) {
                throw new CustomizationStorageException("Failed to save customization data");
            }
            return data.toBuilder().id(MongoUtils.insertedIdAsString(insertOneResult)).build();
        } else {
            // With an id, the document with that id is replaced, or created under that id if
            // absent, and the argument is returned as it is.
            final UpdateResult saveResult = collection
                    .replaceOne(MongoUtils.idEq(data.id()),
                            data,
                            new ReplaceOptions().upsert(true));
            if (!saveResult.wasAcknowledged()) {
                throw new CustomizationStorageException("Failed to save customization data");
            }
            return data;
        }
    }

    /**
     * Reports the outcome as a count: 1 when a document with that id was removed and 0 otherwise.
     */
    public int deleteOne(String id) {
        return mongoUtils.deleteById(id) ? 1 : 0;
    }

    public int deleteAllByType(String type) {
        final long deletedCount = collection.deleteMany(Filters.eq("type", type))
                .getDeletedCount();
        // deleteMany reports a long; saturatedCast clamps it into int range, so a count above
        // Integer.MAX_VALUE comes back as Integer.MAX_VALUE instead of wrapping to a negative
        // number.
        return Ints.saturatedCast(deletedCount);
    }
}
