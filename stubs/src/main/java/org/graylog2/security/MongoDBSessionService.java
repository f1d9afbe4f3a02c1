// Host stand-in: Shiro's session store in the "sessions" collection: each session serialized whole, so that its
// attributes keep their Java types, beside its user id.
package org.graylog2.security;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.bson.Document;
import org.bson.types.Binary;
import org.graylog2.database.MongoConnection;

@Singleton
public class MongoDBSessionService extends AbstractSessionDAO {
    private final MongoCollection<Document> sessions;

    @Inject
    public MongoDBSessionService(MongoConnection mongoConnection) {
        this.sessions = mongoConnection.getMongoDatabase().getCollection("sessions");
    }

    @Override
    protected Serializable doCreate(Session session) {
        final String id = UUID.randomUUID().toString();
        assignSessionId(session, id);
        update(session);
        return id;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        final Document document = sessions.find(Filters.eq("_id", String.valueOf(sessionId))).first();
        return document == null ? null : deserialize(document.get("session", Binary.class).getData());
    }

    @Override
    public void update(Session session) {
        final Object userId = session.getAttribute(MongoDbSession.USER_ID_ATTRIBUTE);
        sessions.replaceOne(Filters.eq("_id", String.valueOf(session.getId())),
                new Document("_id", String.valueOf(session.getId())).append("user_id", userId == null ? null : String.valueOf(userId))
                        .append("session", new Binary(serialize((SimpleSession) session))),
                new ReplaceOptions().upsert(true));
    }

    @Override
    public void delete(Session session) {
        sessions.deleteOne(Filters.eq("_id", String.valueOf(session.getId())));
    }

    @Override
    public Collection<Session> getActiveSessions() {
        final List<Session> all = new ArrayList<>();
        sessions.find().forEach(document -> all.add(deserialize(document.get("session", Binary.class).getData())));
        return all;
    }

    public List<MongoDbSession> loadAll() {
        return getActiveSessions().stream().map(session -> new MongoDbSession((SimpleSession) session)).toList();
    }

    private static byte[] serialize(SimpleSession session) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static SimpleSession deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (SimpleSession) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
