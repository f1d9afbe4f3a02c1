/*
 * Migration that lists the indexes of the asset collection and drops each one that is unique and
 * keyed on the name field alone.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;

/**
 * Drops the unique index on the asset name, where there is one: asset names need not be unique.
 */
public class V20250110174800_DropUniqueNameIndexForAssets extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20250110174800_DropUniqueNameIndexForAssets(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(DBAssetService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-01-10T17:48:00Z");
    }

    @Override
    public void upgrade() {
        for (Document index : assets.listIndexes()) {
            final Document key = index.get("key", Document.class);
            // unique counts as false when the index document lacks it. A compound index that
            // includes name, or an index on name that is not unique, is kept, and the default _id
            // index never matches.
            if (index.getBoolean("unique", false) && key.size() == 1 && key.containsKey("name")) {
                // Dropped by the index's own name, which is read from the index document, not from
                // its key.
                assets.dropIndex(index.getString("name"));
            }
        }
    }
}
