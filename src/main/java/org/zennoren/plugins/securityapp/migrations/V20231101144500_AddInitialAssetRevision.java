/*
 * Migration that gives every asset document lacking a rev field rev 1 and a rev_date of the
 * current time, in a single updateMany.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Date;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;

/**
 * Gives each asset without a revision revision 1, dated now.
 */
public class V20231101144500_AddInitialAssetRevision extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20231101144500_AddInitialAssetRevision(MongoConnection mongoConnection) {
        // The asset collection is fetched once, at construction, and then used by upgrade.
        this.assets = mongoConnection.getMongoDatabase().getCollection(DBAssetService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-11-01T14:45:00Z");
    }

    @Override
    public void upgrade() {
        // exists false matches only documents without the field, so a second run changes nothing,
        // and an asset whose rev is null counts as having one.
        assets.updateMany(Filters.exists("rev", false), Updates.combine(Updates.set("rev", 1), Updates.set("rev_date", new Date())));
    }
}
