/*
 * Stores each data adapter's key/value overrides as one MongoDB document, keyed by adapter id. A
 * read returns a new insertion-ordered map. A write replaces the adapter's whole set in one
 * upsert, so any key left out of the new map is gone afterwards.
 */
package org.zennoren.plugins.lookup.service;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;

/**
 * Keeps data adapter overrides in MongoDB, one document {data_adapter_id, overrides} per adapter in the
 * "illuminate_lookup_overrides" collection.
 */
public class MongoDBOverrideProvider implements IlluminateOverrideProvider {
    static final String COLLECTION = "illuminate_lookup_overrides";
    private static final String DATA_ADAPTER_ID = "data_adapter_id";
    private static final String OVERRIDES = "overrides";

    private final MongoCollection<Document> collection;

    @Inject
    public MongoDBOverrideProvider(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION);
    }

    @Override
    public Map<String, String> getOverrides(String dataAdapterId) {
        // Only the first matching document is read. An adapter with no document yields an empty
        // map.
        final Document document = collection.find(Filters.eq(DATA_ADAPTER_ID, dataAdapterId)).first();
        final Map<String, String> overrides = new LinkedHashMap<>();
        // A missing "overrides" value, or one that is not a document, also yields an empty map.
        // Stored values come back as text, so the number 5 becomes "5", and a null value stays
        // null.
        if (document != null && document.get(OVERRIDES) instanceof Document values) {
            values.forEach((key, value) -> overrides.put(key, value == null ? null : value.toString()));
        }
        return overrides;
    }

    @Override
    public void setOverrides(String dataAdapterId, Map<String, String> overrides) {
        // Copying into a LinkedHashMap keeps the caller's key order in the stored document.
        final Document document = new Document(DATA_ADAPTER_ID, dataAdapterId)
                .append(OVERRIDES, new Document(new LinkedHashMap<String, Object>(overrides)));
        // The upsert inserts the document when the adapter has none, so no separate create step is
        // needed.
        collection.replaceOne(Filters.eq(DATA_ADAPTER_ID, dataAdapterId), document, new ReplaceOptions().upsert(true));
    }
}
