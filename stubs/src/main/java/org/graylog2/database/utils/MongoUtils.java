// Host stand-in: helpers around a typed MongoDB collection.
package org.graylog2.database.utils;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;

public class MongoUtils<T> {
    private final MongoCollection<T> collection;

    public MongoUtils(MongoCollection<T> collection) {
        this.collection = collection;
    }

    /**
     * Here, and in deleteById, an id that is not a valid ObjectId gives empty or false, where
     * Graylog's MongoUtils throws IllegalArgumentException.
     */
    public Optional<T> getById(String id) {
        return ObjectId.isValid(id) ? Optional.ofNullable(collection.find(idEq(id)).first()) : Optional.empty();
    }

    public Optional<T> getById(ObjectId id) {
        return Optional.ofNullable(collection.find(Filters.eq("_id", id)).first());
    }

    public boolean deleteById(String id) {
        return ObjectId.isValid(id) && collection.deleteOne(idEq(id)).getDeletedCount() > 0;
    }

    public static ObjectId insertedId(InsertOneResult result) {
        return result.getInsertedId().asObjectId().getValue();
    }

    public static Bson idEq(String id) {
        return Filters.eq("_id", new ObjectId(id));
    }

    /** Matches the entries whose id is one of these. */
    public static Bson stringIdsIn(java.util.Collection<String> ids) {
        // Invalid ids are skipped here; Graylog throws.
        return Filters.in("_id", ids.stream().filter(ObjectId::isValid).map(ObjectId::new).toList());
    }

    public static String insertedIdAsString(InsertOneResult result) {
        return result.getInsertedId().asObjectId().getValue().toHexString();
    }

    public static boolean isDuplicateKeyError(MongoException e) {
        return ErrorCategory.fromErrorCode(e.getCode()) == ErrorCategory.DUPLICATE_KEY;
    }

    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
