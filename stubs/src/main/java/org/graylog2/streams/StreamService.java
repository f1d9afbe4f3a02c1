// Host stand-in: the host's streams, the documents of the "streams" collection.
package org.graylog2.streams;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.streams.Stream;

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

    /** The titles of the streams with these ids, by id; unknown ids are left out. */
    public Map<String, String> loadStreamTitles(Set<String> ids) {
        final Map<String, String> titles = new HashMap<>();
        mongoConnection.getMongoDatabase().getCollection("streams")
                .find(new Document("_id", new Document("$in", ids.stream().filter(ObjectId::isValid).map(ObjectId::new).toList())))
                .forEach(stream -> titles.put(stream.getObjectId("_id").toHexString(), stream.getString("title")));
        return titles;
    }

    public Stream load(String id) throws NotFoundException {
        final Document stream = ObjectId.isValid(id)
                ? mongoConnection.getMongoDatabase().getCollection("streams").find(new Document("_id", new ObjectId(id))).first()
                : null;
        if (stream == null) {
            throw new NotFoundException("Stream <" + id + "> not found!");
        }
        return new StoredStream(id, stream.getString("title"));
    }

    private record StoredStream(String getId, String getTitle) implements Stream {
    }
}
