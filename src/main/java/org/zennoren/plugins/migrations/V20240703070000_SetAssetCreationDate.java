/*
 * Fills in created_at for assets that lack it, using the second-precision time held in each
 * asset's ObjectId. Assets that already have the field are left alone, so a second run finds
 * nothing to change.
 */
package org.zennoren.plugins.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;

/**
 * Gives each asset without a creation date the time of its ObjectId.
 */
public class V20240703070000_SetAssetCreationDate extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20240703070000_SetAssetCreationDate(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(DBAssetService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-03T07:00:00Z");
    }

    @Override
    public void upgrade() {
        // $exists false matches only documents without the field. An asset whose created_at is
        // present but null is skipped.
        for (Document asset : assets.find(Filters.exists("created_at", false))) {
            final ObjectId id = asset.getObjectId("_id");
            // Each asset is updated alone by its _id. id.getDate() is a java.util.Date, which the
            // driver stores as a BSON date.
            assets.updateOne(Filters.eq("_id", id), Updates.set("created_at", id.getDate()));
        }
    }
}
