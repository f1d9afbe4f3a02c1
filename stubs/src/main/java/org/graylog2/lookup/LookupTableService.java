// Host stand-in: the host's lookup tables: each a set of key/value entries, kept as documents {table, key, value} of
// the "lut_entries" collection.
package org.graylog2.lookup;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

public class LookupTableService {
    private final MongoCollection<Document> entries;

    @Inject
    public LookupTableService(MongoConnection mongoConnection) {
        this.entries = mongoConnection.getMongoDatabase().getCollection("lut_entries");
    }

    public boolean hasTable(String table) {
        return entries.find(Filters.eq("table", table)).first() != null;
    }

    public Optional<Object> lookup(String table, String key) {
        return Optional.ofNullable(entries.find(Filters.and(Filters.eq("table", table), Filters.eq("key", key))).first())
                .map(entry -> entry.get("value"));
    }
}
