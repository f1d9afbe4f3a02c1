// Host stand-in: index management on the search cluster stand-in, where each index is a MongoDB collection.
package org.graylog2.indexer.indices;

import com.mongodb.client.MongoDatabase;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;

import org.graylog2.database.MongoConnection;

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
    }
}
