// Host stand-in: index management on the search cluster stand-in, where each index is a MongoDB collection.
package org.graylog2.indexer.indices;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;

import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.IndexNotFoundException;

/** A closed index is marked "closed" in the index registry ("search_indices"); deleting an index drops it there too. */
@Singleton
public class Indices {
    private final MongoDatabase database;

    @Inject
    public Indices(MongoConnection mongoConnection) {
        this.database = mongoConnection.getMongoDatabase();
    }

    public boolean exists(String index) {
        return database.listCollectionNames().into(new ArrayList<>()).contains(index);
    }

    public void delete(String index) {
        database.getCollection(index).drop();
        database.getCollection("search_indices").deleteOne(Filters.eq("_id", index));
    }

    /** Closes the index: its documents stay, it is marked closed. No such index: IndexNotFoundException. */
    public void close(String index) {
        if (!exists(index)) {
            throw new IndexNotFoundException("no such index [" + index + "]");
        }
        database.getCollection("search_indices").updateOne(Filters.eq("_id", index), Updates.set("closed", true), new UpdateOptions().upsert(true));
    }

    /** The number of documents in the index. */
    public long numberOfMessages(String index) {
        return database.getCollection(index).countDocuments();
    }

    public boolean isClosed(String index) {
        return database.getCollection("search_indices").countDocuments(Filters.and(Filters.eq("_id", index), Filters.eq("closed", true))) > 0;
    }
}
