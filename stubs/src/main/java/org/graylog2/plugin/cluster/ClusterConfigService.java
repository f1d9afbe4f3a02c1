// Host stand-in: the cluster-wide settings store, one document per settings class in MongoDB.
package org.graylog2.plugin.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

@Singleton
public class ClusterConfigService {
    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public ClusterConfigService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getMongoDatabase().getCollection("cluster_config");
        this.objectMapper = objectMapper;
    }

    public <T> T get(Class<T> type) {
        final Document document = collection.find(Filters.eq("type", type.getCanonicalName())).first();
        return document == null ? null : objectMapper.convertValue(document.get("payload"), type);
    }

    public <T> T getOrDefault(Class<T> type, T defaultValue) {
        final T value = get(type);
        return value == null ? defaultValue : value;
    }

    /**
     * Writes only the type and the payload and posts no change event. The host's service also
     * records the writing node and the time, and tells other nodes of the change.
     */
    @SuppressWarnings("unchecked")
    public <T> void write(T payload) {
        final String type = payload.getClass().getCanonicalName();
        collection.replaceOne(Filters.eq("type", type),
                new Document("type", type).append("payload", new Document(objectMapper.convertValue(payload, Map.class))),
                new ReplaceOptions().upsert(true));
    }

    public <T> int remove(Class<T> type) {
        return (int) collection.deleteMany(Filters.eq("type", type.getCanonicalName())).getDeletedCount();
    }
}
