/*
 * Exercises AssetService against the test server's database. It covers create, read, search,
 * update, categories, priorities, streaming, deletion, imports with vulnerabilities and the
 * resulting vulnerability factor, and the validation messages. The static builders and clean() are
 * also used by the history and priority tests. Each test starts with the four asset collections
 * emptied. Some steps write into the assets collection directly to set fields that the service's
 * update then keeps from the stored copy.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.Document;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.asset.model.GroupAsset;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;
import org.zennoren.plugins.securityapp.common.model.Priority;

class AssetServiceTest {
    private AssetService assets;

    /**
     * Builds an unsaved machine asset; the first Details argument stays null, and any of the lists
     * may be null.
     */
    static AssetDto machine(String name, List<String> hostnames, List<String> ips, List<String> macs) {
        return AssetDto.builder().name(name).details(new MachineAsset.Details(null, hostnames, ips, macs)).build();
    }

    /**
     * Builds an unsaved user asset with only usernames and email addresses set.
     */
    static AssetDto user(String name, List<String> usernames, List<String> emails) {
        return AssetDto.builder().name(name).details(new UserAsset.Details(usernames, null, emails, null, null)).build();
    }

    /**
     * Empties every collection the asset service writes to, so counts in each test start from
     * zero.
     */
    static void clean() {
        Stream.of("assets", "asset_history", "asset_priorities", "asset_categories")
                .forEach(name -> TestServer.collection(name).deleteMany(new Document()));
    }

    @BeforeEach
    void setUp() {
        assets = TestServer.injector().getInstance(AssetService.class);
        clean();
    }

    @Test
    void createsReadsUpdatesAndDeletesAssets() {
        // The name is given with surrounding spaces; creation trims it, sets revision 1 and a
        // revision date, and records the category in asset_categories.
        final AssetDto web = assets.createAsset(machine(" web-1 ", List.of("web-1.example.org"), List.of("10.0.0.1"), null)
                .toBuilder().category(List.of("servers")).build());
        final AssetDto jane = assets.createAsset(user("Jane", List.of("jane"), List.of("jane@example.org")));
        assertEquals("web-1", web.name());
        assertEquals(1, web.revision());
        assertNotNull(web.revisionDate());
        assertTrue(TestServer.collection("asset_categories").find(new Document("category", "servers")).first() != null);

        final AssetResponse read = assets.getAsset(web.id());
        assertEquals(List.of("10.0.0.1"), ((MachineAsset.Details) read.details()).ipAddresses());
        // An asset stored without a dn reads back with an empty string.
        assertEquals("", read.dn());
        // An empty query matches both assets, "type:user" matches only the user asset, and the
        // label search for "web" finds one.
        assertEquals(2, assets.findPaginated("", 1, 10, SortOrder.ASCENDING, "name", null).toMap().get("total"));
        assertEquals(1, assets.findPaginated("type:user", 1, 10, SortOrder.ASCENDING, "name", null).toMap().get("total"));
        assertEquals(1, assets.findPaginatedLabels("web", 1, 10, SortOrder.ASCENDING, "name").toMap().get("total"));

        // Sets the risk score, import source and dn directly in the database behind the service.
        TestServer.collection("assets").updateOne(new Document("_id", new org.bson.types.ObjectId(web.id())),
                new Document("$set", new Document("risk_score", 7.5).append("imported_from", "import-1").append("dn", "cn=web")));
        // With the flag false, the update keeps the stored name, risk score and dn instead of the
        // request's values, and still raises the revision to 2.
        final AssetDto updated = assets.update(web.id(), web.toBuilder().name("renamed").riskScore(0.0).dn(null).build(), false);
        assertEquals(2, updated.revision());
        assertEquals(7.5, updated.riskScore());
        assertEquals("web-1", updated.name());
        assertEquals("cn=web", updated.dn());

        // An empty list means no errors; both assets get "critical", and updateCategory then
        // replaces "servers" with "hosts".
        assertEquals(List.of(), assets.bulkAddCategories(List.of(web.id(), jane.id()), List.of("critical")));
        assertTrue(assets.getAsset(jane.id()).category().contains("critical"));
        assets.updateCategory(web.id(), "servers", "hosts");
        assertEquals(Set.of("hosts", "critical"), Set.copyOf(assets.getAsset(web.id()).category()));

        // The first priority created gets number 1. Setting a number that no priority has returns
        // an error message instead of throwing.
        final Priority high = TestServer.injector().getInstance(PriorityService.class).create("High");
        assertEquals(List.of(), assets.updatePriority(jane.id(), high.priority()));
        assertEquals(1, assets.getAsset(jane.id()).priority());
        assertEquals(List.of("Invalid value for field: priority"), assets.updatePriority(jane.id(), 9));

        assertEquals(Set.of("user", "machine"), Set.copyOf(assets.filterOptions(List.of("type")).options().get("type")));
        // The stream is closed by try-with-resources; the unparseable id is skipped, so only the
        // web asset comes back.
        try (Stream<AssetDto> found = assets.streamAllByIdField(Set.of(web.id(), "not-an-id"))) {
            assertEquals(List.of("web-1"), found.map(assets::toAssetResponse).map(AssetResponse::name).toList());
        }

        assets.delete(jane.id());
        assertThrows(NotFoundException.class, () -> assets.getAsset(jane.id()));
        // Counts 1, the web asset whose imported_from field was set directly above.
        assertEquals(1, assets.deleteByImportedFrom("import-1"));
    }

    @Test
    void savesImportedAssetsAndClearsVulnerabilities() {
        // The second machine has an invalid IP address; the batch still saves the valid asset and
        // reports the failure in its errors.
        final AssetImportResult result = assets.saveImportedAssets(List.of(
                machine("db-1", List.of("db-1"), null, null).toBuilder().vulnerabilities(List.of(
                        new Vulnerability("nessus-1", "scan-1", "CVE-1", 9.0),
                        new Vulnerability("nessus-1", "scan-2", "CVE-2", 4.0),
                        new Vulnerability("defender", "scan-9", "CVE-3", 6.0))).build(),
                machine("bad", null, List.of("999.1.1.1"), null)), true);
        assertEquals("Saved [1] Assets with [1] errors", result.message());
        assertTrue(result.errors().get(0).contains("'999.1.1.1' is not a valid IP address"));
        final String id = result.importedAssets().get(0).id();

        // Naming scan-1 removes only the CVE-1 entry from that scan, and the scanner's scan-2
        // entry stays. The return value is the number of assets changed. The remaining scores are
        // 4.0 and 6.0, and the stored factor equals the higher of them.
        assertEquals(1, assets.clearVulnerabilities("nessus-1", Set.of("scan-1")));
        AssetResponse db = assets.getAsset(id);
        assertEquals(List.of("CVE-2", "CVE-3"), db.vulnerabilities().stream().map(Vulnerability::cve).toList());
        assertEquals(6.0, TestServer.collection("assets").find().first().getDouble("vulnerability_factor"));

        // With an empty scan set, every remaining defender entry is removed.
        assertEquals(1, assets.clearVulnerabilities("defender", Set.of()));
        assertEquals(List.of("CVE-2"), assets.getAsset(id).vulnerabilities().stream().map(Vulnerability::cve).toList());
    }

    @Test
    void recalculatesTheFactorOfAssetsThatLostTheScannersLastEntry() {
        assets.saveImportedAssets(List.of(machine("v1", List.of("v1"), null, null).toBuilder().vulnerabilities(List.of(
                        new Vulnerability("nessus-1", "scan-2", "CVE-1", 4.0), new Vulnerability("defender", "scan-9", "CVE-2", 6.0))).build(),
                machine("v2", List.of("v2"), null, null).toBuilder().vulnerabilities(List.of(
                        new Vulnerability("nessus-1", "scan-1", "CVE-3", 7.5))).build()), true);
        assets.clearVulnerabilities("nessus-1", Set.of("scan-1"));
        assets.clearVulnerabilities("defender", Set.of());
        // v2 lost its only entry, so its factor drops to 0.0. v1 keeps only the 4.0 entry, so its
        // factor becomes 4.0.
        assertEquals(0.0, assets.getWithName("v2").orElseThrow().vulnerabilityFactor());
        assertEquals(4.0, assets.getWithName("v1").orElseThrow().vulnerabilityFactor());
    }

    @Test
    void validatesAssets() {
        // Expected message for each invalid asset below, matched by index, so the two lists must
        // stay in the same order.
        final String[][] cases = {
                {"Asset name cannot be blank"},
                {"'999.1.1.1' is not a valid IP address"},
                {"'zz:zz' is not a valid MAC address"},
                {"'web 1' is not a valid hostname"},
                {"Asset must either have a hostname, IP address, or MAC address."},
                {"User Asset must have at least one username"},
                {"'not-an-email' is not a valid email address"},
                {"Unsupported asset type 'group'"},
                {"Invalid value for field: priority"},
        };
        final List<AssetDto> invalid = List.of(
                machine("  ", List.of("web"), null, null),
                machine("m", null, List.of("999.1.1.1"), null),
                machine("m", null, null, List.of("zz:zz")),
                machine("m", List.of("web 1"), null, null),
                machine("m", null, null, null),
                user("u", null, null),
                user("u", List.of("jdoe"), List.of("not-an-email")),
                AssetDto.builder().name("g").details(new GroupAsset.Details()).build(),
                machine("m", List.of("web"), null, null).toBuilder().priority(4).build());
        for (int i = 0; i < cases.length; i++) {
            final AssetDto asset = invalid.get(i);
            // Each rejected create fails with "Failed to create asset. " followed by the case's
            // message.
            final BadRequestException e = assertThrows(BadRequestException.class, () -> assets.createAsset(asset));
            assertEquals("Failed to create asset. " + cases[i][0], e.getMessage());
        }
        // A dash-separated MAC address is accepted, and a MAC address alone is enough for a
        // machine.
        assertNotNull(assets.createAsset(machine("m", null, null, List.of("00-1A-2B-3C-4D-5E"))));

        final AssetDto stored = assets.createAsset(machine("web", List.of("web"), null, null));
        final BadRequestException both = assertThrows(BadRequestException.class,
                () -> assets.update(stored.id(), stored.toBuilder().name(" ").priority(4).build(), false));
        // On update, every failure is reported, joined with ", " after the "Failed to edit asset.
        // " prefix.
        assertEquals("Failed to edit asset. Asset name cannot be blank, Invalid value for field: priority", both.getMessage());
        // An unknown id raises NotFoundException, and an unknown name gives an empty Optional.
        assertThrows(NotFoundException.class, () -> assets.update("5f0000000000000000000000", stored, false));
        assertNull(assets.getWithName("nobody").orElse(null));
    }
}
