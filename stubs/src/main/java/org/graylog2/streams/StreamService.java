// Host stand-in: the host's streams, the documents of the "streams" collection.
package org.graylog2.streams;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

public class StreamService {
    private final MongoConnection mongoConnection;

    @Inject
    public StreamService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public Set<String> loadAllIds() {
        final Set<String> ids = new HashSet<>();
        mongoConnection.getMongoDatabase().getCollection("streams").find().forEach(stream -> ids.add(String.valueOf(stream.get("_id"))));
        return ids;
    }
}
