// Host stand-in: the host's streams, the documents of the "streams" collection.
package org.graylog2.streams;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.joda.time.DateTime;
import org.zennoren.grn.GRNTypes;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;

public class StreamService {
    private final MongoConnection mongoConnection;
    private final DBGrantService dbGrantService;

    @Inject
    public StreamService(MongoConnection mongoConnection, DBGrantService dbGrantService) {
        this.mongoConnection = mongoConnection;
        this.dbGrantService = dbGrantService;
    }

    public List<Stream> loadAll() {
        return find(new Document());
    }

    public List<Stream> loadAllWithIndexSet(String indexSetId) {
        return find(new Document("index_set_id", indexSetId));
    }

    /** Stores the stream's fields under its id (replacing a stored one); returns the id. */
    public String save(Stream stream) {
        final Document document = new Document("_id", new ObjectId(stream.getId()));
        ((StreamImpl) stream).getFields().forEach((key, value) ->
                document.append(key, value instanceof DateTime dateTime ? dateTime.toDate() : value));
        mongoConnection.getMongoDatabase().getCollection("streams")
                .replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
        return stream.getId();
    }

    /** Saves the stream and grants its ownership to the user. This host's streams keep no rules. */
    public String saveWithRulesAndOwnership(Stream stream, Collection<?> streamRules, User user) {
        final String id = save(stream);
        dbGrantService.ensure(GRNTypes.USER.toGRN(user.getId()).toString(), Capability.OWN.value(),
                GRNTypes.STREAM.toGRN(id).toString(), user.getName());
        return id;
    }

    private List<Stream> find(Document query) {
        final List<Stream> streams = new ArrayList<>();
        mongoConnection.getMongoDatabase().getCollection("streams").find(query)
                .forEach(stream -> streams.add(new StoredStream(String.valueOf(stream.get("_id")), stream.getString("title"))));
        return streams;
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
                .find(MongoUtils.stringIdsIn(ids))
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

    /**
     * Only the id and title are kept, so streams from load, loadAll and loadAllWithIndexSet lack
     * the other stored settings that Graylog's own stream service returns with a stream.
     */
    private record StoredStream(String getId, String getTitle) implements Stream {
    }
}
