/*
 * Reads investigation statuses as raw BSON documents from the "investigation_statuses" collection
 * and finds them by their exact "status" text.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

import static com.mongodb.client.model.Filters.eq;

/**
 * The statuses that investigations may take, each a document with its "status" text.
 */
public class DBStatusService {
    public static final String COLLECTION_NAME = "investigation_statuses";

    private final MongoCollection<Document> collection;

    @Inject
    public DBStatusService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public Optional<Document> getByValue(String status) {
        // No match gives an empty Optional. If several documents share the same text, the first
        // document returned is used.
        return Optional.ofNullable(collection.find(eq("status", status)).first());
    }
}
