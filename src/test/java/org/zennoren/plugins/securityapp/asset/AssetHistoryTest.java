/*
 * Tests the asset revision history: the cap on kept earlier revisions, paging and lookup by
 * revision number, finding the revision in force at a given moment, and the periodic cleanup. Each
 * test starts with the asset collections emptied. The helper rewrites revision dates directly in
 * the database so that the day-based lookups give fixed answers. The assertions treat
 * TestServer.ASSET_HISTORY_MAX_REVISIONS as three.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.zennoren.plugins.securityapp.asset.AssetServiceTest.machine;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetHistoryService;

class AssetHistoryTest {
    /**
     * Fixed UTC origin for the history dates: revision n is dated n days after it.
     */
    private static final DateTime DAY_0 = new DateTime(2026, 1, 1, 0, 0, DateTimeZone.UTC);

    private AssetService assets;
    private DBAssetHistoryService history;

    @BeforeEach
    void setUp() {
        assets = TestServer.injector().getInstance(AssetService.class);
        history = TestServer.injector().getInstance(DBAssetHistoryService.class);
        AssetServiceTest.clean();
    }

    /** An asset at revision 5 whose revision n is dated on day n; the history keeps the cap's newest three, 2 to 4. */
    private String assetWithFiveRevisions() {
        // Creation gives revision 1, and each of the four updates raises the revision by one,
        // ending at 5.
        final AssetDto created = assets.createAsset(machine("web", List.of("web"), null, null));
        for (int i = 2; i <= 5; i++) {
            assets.update(created.id(), created.toBuilder().name("web").build(), false);
        }
        // The live asset, revision 5, is dated day 5.
        TestServer.collection("assets").updateOne(new Document("_id", new ObjectId(created.id())),
                new Document("$set", new Document("rev_date", DAY_0.plusDays(5).toDate())));
        // Redates each kept history entry to its own revision number in days, so revisions 2, 3
        // and 4 fall on days 2, 3 and 4.
        for (Document revision : TestServer.collection("asset_history").find()) {
            TestServer.collection("asset_history").updateOne(new Document("_id", revision.get("_id")),
                    new Document("$set", new Document("rev_date", DAY_0.plusDays(revision.getInteger("rev")).toDate())));
        }
        return created.id();
    }

    @Test
    void keepsPreviousVersionsUpToTheCap() {
        final String id = assetWithFiveRevisions();
        assertEquals(TestServer.ASSET_HISTORY_MAX_REVISIONS, TestServer.collection("asset_history").countDocuments());
        // Page 1 of size 2, newest first: the total counts all three kept revisions, and the page
        // holds 4 and 3.
        final Map<String, Object> page = assets.getAssetHistory(id, 1, 2, SortOrder.DESCENDING).toMap();
        assertEquals(3, page.get("total"));
        assertEquals(List.of(4, 3), ((List<?>) page.get("asset_history")).stream()
                .map(response -> ((org.zennoren.plugins.securityapp.asset.model.AssetResponse) response).revision()).toList());
        assertEquals(2, assets.getAssetRevision(id, 2).revision());
        // Revision 1 fell outside the cap, so asking for it raises the error.
        assertEquals("No such asset revision", assertThrows(BadRequestException.class, () -> assets.getAssetRevision(id, 1)).getMessage());

        // A history service built with a cap of 0 stores nothing, so the count stays at 3.
        final DBAssetHistoryService off = new DBAssetHistoryService(TestServer.injector().getInstance(MongoCollections.class), 0);
        off.saveAssetRevision(assets.createAsset(machine("db", List.of("db"), null, null)).toBuilder().originalId("x").build());
        assertEquals(3, TestServer.collection("asset_history").countDocuments());
    }

    @Test
    void findsTheAssetAsItStoodOnADay() {
        final String id = assetWithFiveRevisions();
        // Day 1 precedes the oldest kept revision, which is dated day 2, so the result is null. A
        // time exactly on day 4 still returns revision 3, and only later on day 4 does revision 4
        // apply, so a revision dated exactly at the query time is not returned. Day 6 gives the
        // live revision 5.
        assertNull(assets.getAssetOnDay(id, DAY_0.plusDays(1)));
        assertEquals(3, assets.getAssetOnDay(id, DAY_0.plusDays(3).plusHours(12)).revision());
        assertEquals(3, assets.getAssetOnDay(id, DAY_0.plusDays(4)).revision());
        assertEquals(4, assets.getAssetOnDay(id, DAY_0.plusDays(4).plusHours(12)).revision());
        assertEquals(5, assets.getAssetOnDay(id, DAY_0.plusDays(6)).revision());

        // A fresh asset is dated now, so it did not yet exist at the origin, while a day from now
        // returns its revision 1.
        final String fresh = assets.createAsset(machine("db", List.of("db"), null, null)).id();
        assertNull(assets.getAssetOnDay(fresh, DAY_0));
        assertEquals(1, assets.getAssetOnDay(fresh, DateTime.now(DateTimeZone.UTC).plusDays(1)).revision());
        assertEquals("No such asset", assertThrows(BadRequestException.class,
                () -> assets.getAssetOnDay(new ObjectId().toHexString(), DAY_0)).getMessage());
    }

    @Test
    void cleanupDropsOldRevisionsKeepingTheNewest() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Revisions 1 to 3 are dated 10, 9 and 8 days ago, and revision 4 one day ago.
        for (int rev = 1; rev <= 4; rev++) {
            history.save(machine("web", List.of("web"), null, null).toBuilder().originalId("asset-1").revision(rev)
                    .revisionDate(rev < 4 ? now.minusDays(11 - rev) : now.minusDays(1)).build());
        }
        // With a zero age and a zero keep count the run removes nothing.
        new AssetHistoryCleanupPeriodical(history, Duration.days(0), 0).doRun();
        assertEquals(4, TestServer.collection("asset_history").countDocuments());

        // Maximum age 5 days, keeping the newest 2: revisions 1 and 2 are both too old and outside
        // the newest two, so they go. Revision 3 is also 8 days old but survives as one of the two
        // newest.
        new AssetHistoryCleanupPeriodical(history, Duration.days(5), 2).doRun();
        assertEquals(List.of(3, 4), TestServer.collection("asset_history").find().map(revision -> revision.getInteger("rev")).into(new java.util.ArrayList<>()));
    }
}
