/*
 * Integration tests for the data-lake backend service and runtime on the test server. They cover
 * saving a folder backend with its path checks, shared-folder check and cluster claim; activating
 * it so the runtime starts its catalog and worker threads; refusing switches and deletions while
 * an archive holds data; and the migration that claims the active backend. The runtime reacts
 * asynchronously, so the tests poll with await and awaitRuntime after each configuration write.
 * Both setUp and tearDown run deactivate, so every test starts and ends with no active backend, no
 * stored backends and no usage notification.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.enable;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.json;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.stream;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.table;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.Document;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.migration.V20250314105000_AssignBackendToCluster;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;

class DataLakeBackendTest {
    /**
     * Key of the notification that is expected once a backend with usage threshold 0 is active;
     * deactivate deletes it.
     */
    static final String USAGE_WARNING = "data-lake-fs-backend-usage-warning";

    DataLakeBackendService backends;
    DataLakeRuntimeService runtime;
    ClusterConfigService clusterConfig;

    @BeforeEach
    void setUp() throws Exception {
        backends = TestServer.injector().getInstance(DataLakeBackendService.class);
        runtime = TestServer.injector().getInstance(DataLakeRuntimeService.class);
        clusterConfig = TestServer.injector().getInstance(ClusterConfigService.class);
        // deactivate runs before the configurations are cleared, so a backend left active by an
        // earlier test is switched off first.
        deactivate();
        collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(new Document());
    }

    @AfterEach
    void deactivate() throws Exception {
        collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(new Document());
        // A null backend is written only when one is active, which avoids a needless configuration
        // write.
        if (backends.getConfig().activeBackend() != null) {
            backends.writeConfig(new DataWarehouseConfig(null));
        }
        // Waits for the runtime to drop its catalog before the backend records are deleted.
        awaitRuntime(false);
        collection(DataLakeBackendService.COLLECTION_NAME).deleteMany(new Document());
        collection("notifications").deleteMany(Filters.eq("key", USAGE_WARNING));
    }

    static DataLakeBackendConfig folder(String title, Path path, int usageThreshold) {
        return DataLakeBackendConfig.builder().title(title)
                .settings(FSBackendSettingsDTO.builder().outputPath(path.toString()).usageThreshold(usageThreshold).build()).build();
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about 10 seconds, then asserts once more so that a
     * timeout fails with the name of what was awaited.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what);
    }

    static boolean threadRunning(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(name));
    }

    /** Waits until the runtime has (or has no) catalog and waits for the next configuration event. */
    void awaitRuntime(boolean active) throws InterruptedException {
        await("the runtime", () -> runtime.activeCatalog().isPresent() == active && Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(thread -> thread.getKey().getName().equals("DataLakeRuntimeService") && thread.getKey().getState() == Thread.State.WAITING
                        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(CountDownLatch.class.getName()))));
    }

    /**
     * Collects the field_name of each element in the JSON array returned by a GET on the path.
     */
    static Set<String> fieldNames(String path) throws Exception {
        final Set<String> names = new HashSet<>();
        json(call("GET", path)).forEach(field -> names.add(field.get("field_name").asText()));
        return names;
    }

    static String claimOf(Path path) throws Exception {
        return new ObjectMapper().readTree(path.resolve("clusterid.json").toFile()).get("cluster_id").asText();
    }

    /** The internal lakes that the path lists, as id:active; the external lake depends on the SQL engine. */
    static List<String> internalLakes(String path) throws Exception {
        final List<String> lakes = new java.util.ArrayList<>();
        json(call("GET", path)).forEach(lake -> {
            if (lake.get("type").asText().equals("INTERNAL")) {
                lakes.add(lake.get("id").asText() + ":" + lake.get("active").asText());
            }
        });
        return lakes;
    }

    @Test
    void savesAFolderBackendAfterItsAccessChecksAndClaim() throws Exception {
        // The folder holds one regular file, so it can later serve as a valid backend and also as
        // the parent of a missing path and of a non-directory.
        final Path path = Files.createTempDirectory("lake");
        Files.writeString(path.resolve("a-file"), "x");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> backends.saveBackend(folder("Missing", path.resolve("missing"), 70)))
                .getMessage().startsWith("Path does not exist"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> backends.saveBackend(folder("File", path.resolve("a-file"), 70)))
                .getMessage().startsWith("Path is not a directory"));

        final Path claimed = Files.createTempDirectory("claimed");
        // A clusterid.json that already names another cluster makes the save fail with
        // IllegalStateException.
        Files.writeString(claimed.resolve("clusterid.json"), "{\"cluster_id\":\"another-cluster\"}");
        assertEquals("The backend is already claimed by another cluster.",
                assertThrows(IllegalStateException.class, () -> backends.saveBackend(folder("Claimed", claimed, 70))).getMessage());
        // The shared-folder check comes before the claim: a node that never answers fails it.
        collection("nodes").insertOne(new Document("_id", "silent-node").append("transport_address", "http://127.0.0.1:1/api/")
                .append("is_leader", false).append("last_seen", new Date()));
        try {
            assertTrue(assertThrows(IllegalArgumentException.class, () -> backends.saveBackend(folder("Claimed", claimed, 70)))
                    .getMessage().contains("could not confirm read and write access to the path at <" + claimed + ">: silent-node"));
        } finally {
            collection("nodes").deleteOne(Filters.eq("_id", "silent-node"));
        }
        // Neither failed save stored a backend or wrote into the claimed folder, which still holds
        // only its claim file.
        assertEquals(0, collection(DataLakeBackendService.COLLECTION_NAME).countDocuments());
        assertEquals(List.of("clusterid.json"), List.of(claimed.toFile().list()));

        // A successful save stores and returns the backend with its id, and writes this cluster's
        // id into the folder next to the existing file.
        assertEquals("Local", backends.getBackend(backends.saveBackend(folder("Local", path, 70)).id()).orElseThrow().title());
        assertEquals(clusterConfig.get(ClusterId.class).clusterId(), claimOf(path));
        assertEquals(List.of("a-file", "clusterid.json"), Arrays.stream(path.toFile().list()).sorted().toList());
    }

    @Test
    void activatingABackendRestartsTheRuntimeAndTheInternalLake() throws Exception {
        // The internal lake is inactive without a backend; without a security licence no field is associated_assets.
        final Set<String> fields = Set.of("id", "source", "gl2_source_input", "gl2_source_node", "streams");
        // Without a backend, both filterable-field endpoints give the same fixed set, an unknown
        // lake gives none, and the internal lake is listed as inactive.
        assertEquals(fields, fieldNames("data_warehouse/filterable_fields"));
        assertEquals(fields, fieldNames("data_lakes/filterable_fields/__internal_data_lake__"));
        assertEquals(Set.of(), fieldNames("data_lakes/filterable_fields/unknown-lake"));
        assertEquals(List.of("__internal_data_lake__:false"), internalLakes("data_lakes/all"));
        assertEquals(List.of(), internalLakes("data_lakes/active"));

        // Archiving is enabled for the stream before any backend exists; enable answers 204 in
        // each call here.
        final String streamId = stream("Delta");
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        final Path path = Files.createTempDirectory("lake");
        // A usage threshold of 0 is used so that the usage warning is expected as soon as the
        // backend is active.
        final DataLakeBackendConfig local = backends.saveBackend(folder("Local", path, 0));
        // Writing through the service starts the runtime; awaitRuntime(true) waits until the
        // catalog exists and the runtime is idle again.
        backends.writeConfig(new DataWarehouseConfig(local.id()));
        awaitRuntime(true);

        final IcebergCatalog catalog = runtime.activeCatalog().orElseThrow();
        assertEquals(local.id(), catalog.name());
        await("the journal reader", () -> threadRunning("DataLakeJournalReader"));
        await("the refresh service", () -> threadRunning("DataLakeCatalogRefreshService"));
        await("the usage notification", () -> collection("notifications").countDocuments(Filters.eq("key", USAGE_WARNING)) == 1);
        assertEquals(List.of("__internal_data_lake__:true"), internalLakes("data_lakes/active"));
        assertEquals("Delta", json(call("GET", "data_warehouse/stream/" + streamId + "/archive")).get("last_known_stream_title").asText());

        // A table with data on the folder reaches the archive at the next refresh, here on a configuration change.
        final TableIdentifier table = table(catalog, streamId, 3, 1_700_000_000L, 1_700_000_100L);
        // The table's metadata is stored in the folder under
        // data_lake/streams/<streamId>/metadata.
        assertTrue(Files.isDirectory(path.resolve("data_lake/streams/" + streamId + "/metadata")));
        // Re-enabling the stream is a configuration change, which triggers the refresh that brings
        // the 3 records into the archive.
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        assertEquals(3, json(call("GET", "data_warehouse/stream/" + streamId + "/archive")).get("record_count").asLong());

        final DataLakeBackendConfig second = backends.saveBackend(folder("Second", Files.createTempDirectory("second"), 70));
        // While the archive holds data, switching, deactivating and deleting the active backend
        // each throw IllegalStateException; the switch message lists the affected stream titles.
        assertTrue(assertThrows(IllegalStateException.class, () -> backends.writeConfig(new DataWarehouseConfig(second.id())))
                .getMessage().startsWith("Not able to switch active backend. Please disable Data Lake and delete the complete archive for streams: [Delta]"));
        assertThrows(IllegalStateException.class, () -> backends.writeConfig(new DataWarehouseConfig(null)));
        assertTrue(assertThrows(IllegalStateException.class, () -> backends.deleteBackend(local.id()))
                .getMessage().startsWith("Not able to delete backend."));

        // Once the archive's table is gone, the backend may be switched off and deleted, which drops its claim.
        catalog.dropTable(table, true);
        // Another configuration change refreshes the archive, so it no longer sees the dropped
        // table.
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        backends.writeConfig(new DataWarehouseConfig(null));
        awaitRuntime(false);
        assertEquals(List.of(), internalLakes("data_lakes/active"));
        // Deleting the backend returns it and removes its clusterid.json claim.
        assertTrue(backends.deleteBackend(local.id()).isPresent());
        assertFalse(Files.exists(path.resolve("clusterid.json")));
    }

    @Test
    void migrationClaimsTheActiveBackendOnce() throws Exception {
        // One migration record already exists from server startup.
        assertEquals(1, collection("migrations").countDocuments(Filters.eq("name", V20250314105000_AssignBackendToCluster.class.getName())));
        final Path path = Files.createTempDirectory("lake");
        final DataLakeBackendConfig local = backends.saveBackend(folder("Local", path, 70));
        // The claim written by saveBackend is removed so that a claim written by the migration can
        // be seen.
        Files.delete(path.resolve("clusterid.json"));
        // Stored without the backend update event, so the runtime does not start on it.
        clusterConfig.write(new DataWarehouseConfig(local.id()));
        try {
            final V20250314105000_AssignBackendToCluster migration = TestServer.injector().getInstance(V20250314105000_AssignBackendToCluster.class);
            // With the MigrationSucceeded marker from startup still stored, upgrade writes no
            // claim.
            migration.upgrade();
            assertFalse(Files.exists(path.resolve("clusterid.json")));
            clusterConfig.remove(V20250314105000_AssignBackendToCluster.MigrationSucceeded.class);
            // With the marker removed, the migration runs again and claims the folder for this
            // cluster.
            migration.upgrade();
            assertEquals(clusterConfig.get(ClusterId.class).clusterId(), claimOf(path));
        } finally {
            // Written directly so that no backend update event fires, and done even on failure so
            // that later tests start with no active backend.
            clusterConfig.write(new DataWarehouseConfig(null));
        }
    }
}
