/*
 * Migration that goes through each distinct orig_id in the asset history collection. For each one
 * it keeps the configured number of entries with the highest rev and deletes the rest by _id.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.AssetConfiguration;
import org.zennoren.plugins.securityapp.asset.model.DBAssetHistoryService;

/**
 * Trims each asset's history to the maximum number of revisions, dropping the oldest; a cap of 0 keeps history off and drops nothing.
 */
public class V20231120131500_CleanupExcessRevisions extends Migration {
    private final MongoCollection<Document> history;
    private final int maxHistoryRevisions;

    @Inject
    public V20231120131500_CleanupExcessRevisions(MongoConnection mongoConnection, @Named(AssetConfiguration.MAX_HISTORY_REVISIONS) Integer maxHistoryRevisions) {
        this.history = mongoConnection.getMongoDatabase().getCollection(DBAssetHistoryService.COLLECTION_NAME);
        this.maxHistoryRevisions = maxHistoryRevisions;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-11-20T13:15:00Z");
    }

    @Override
    public void upgrade() {
        // A cap of zero or below returns before the collection is read, so no history is deleted.
        if (maxHistoryRevisions <= 0) {
            return;
        }
        for (String assetId : history.distinct("orig_id", String.class)) {
            // Sorting by rev descending puts the newest first, so skip passes over the ones kept:
            // with a cap of 3 and revs 1 to 5, the order is 5,4,3,2,1, revs 5, 4 and 3 stay, and
            // the ids of 2 and 1 are collected.
            final List<Document> revisions = history.find(Filters.eq("orig_id", assetId)).sort(Sorts.descending("rev")).into(new ArrayList<>());
            final List<Object> excess = revisions.stream().skip(maxHistoryRevisions).map(revision -> revision.get("_id")).toList();
            // An asset at or under the cap gives an empty list, and then no delete is sent.
            if (!excess.isEmpty()) {
                history.deleteMany(Filters.in("_id", excess));
            }
        }
    }
}
