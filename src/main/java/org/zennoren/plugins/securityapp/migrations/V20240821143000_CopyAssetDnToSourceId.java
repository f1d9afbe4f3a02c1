/*
 * Migration that fills an asset's source_asset_id with its dn wherever dn is set and
 * source_asset_id is not.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;

/**
 * Copies each asset's dn to its source asset id where it has none.
 */
public class V20240821143000_CopyAssetDnToSourceId extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20240821143000_CopyAssetDnToSourceId(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(DBAssetService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-21T14:30:00Z");
    }

    @Override
    public void upgrade() {
        // Matching eq on null also finds documents without source_asset_id, and ne on null leaves
        // out both a missing and a null dn; each match is then updated on its own, by _id.
        for (Document asset : assets.find(Filters.and(Filters.ne("dn", null), Filters.eq("source_asset_id", null)))) {
            // An updated asset no longer has a null source_asset_id, so running the migration
            // again finds nothing to change for it.
            assets.updateOne(Filters.eq("_id", asset.get("_id")), Updates.set("source_asset_id", asset.getString("dn")));
        }
    }
}
