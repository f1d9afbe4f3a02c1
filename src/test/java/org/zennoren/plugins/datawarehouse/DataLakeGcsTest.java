/*
 * Tests a GCS-backed data lake against a GCS endpoint on the local port from the host
 * configuration. The first test checks that saving a backend verifies bucket access and writes a
 * clusterid.json claim, that messages sent through DataLakeOutput end up as an Iceberg table in
 * the bucket written through the metrics-counting GCS FileIO, and that dropping with purge deletes
 * those files. The second test checks claims held by other clusters and how GCS settings are
 * normalised. Shared state lives in the test server's collections and in static helpers from other
 * test classes, so the first test resets the config and collections in finally.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;
import static org.zennoren.plugins.datawarehouse.DataLakeBackendTest.await;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.enable;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.stream;
import static org.zennoren.plugins.datawarehouse.DataLakeWriteTest.counter;
import static org.zennoren.plugins.datawarehouse.DataLakeWriteTest.message;
import static org.zennoren.plugins.datawarehouse.DataLakeWriteTest.rows;
import static org.zennoren.plugins.datawarehouse.DataLakeWriteTest.settle;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.eventbus.EventBus;
import com.mongodb.client.model.Filters;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.gcp.gcs.GCSFileIOWithMetrics;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIOMetricsContext;
import org.bson.Document;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.outputs.FilteredMessage;
import org.graylog2.standin.HostConfiguration;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.GCSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeOutput;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.zennoren.plugins.license.api.LicenseManager;

class DataLakeGcsTest {
    /**
     * Prefix of the GCS FileIO metric names; counters are read before and after the work and only
     * their growth is compared.
     */
    static final String GCS = "org.zennoren.iceberg.file.io.gcs.";

    static String endpoint() {
        return "http://127.0.0.1:" + injector().getInstance(HostConfiguration.class).getGcsStandinPort();
    }

    /** A new bucket, created through the storage client on the stand-in. */
    static String bucket(Storage storage) {
        // A random name gives each test its own bucket, so files left over from other runs cannot
        // interfere.
        final String name = "lake-" + UUID.randomUUID();
        storage.create(BucketInfo.of(name));
        return name;
    }

    static Storage storage() {
        // Uses the same endpoint and project id as gcs(), so the test and the backend see the same
        // buckets.
        return StorageOptions.newBuilder().setHost(endpoint()).setProjectId("test-project").build().getService();
    }

    static DataLakeBackendConfig gcs(String title, String bucket, String outputPath) {
        return DataLakeBackendConfig.builder().title(title).settings(GCSBackendSettingsDTO.builder().bucket(bucket).outputPath(outputPath)
                .endpointUri(URI.create(endpoint())).projectId("test-project").build()).build();
    }

    @Test
    void aGcsBackendIsCheckedClaimedAndWrittenThroughTheCountingFileIO() throws Exception {
        final DataLakeBackendService backends = injector().getInstance(DataLakeBackendService.class);
        final DataLakeRuntimeService runtime = injector().getInstance(DataLakeRuntimeService.class);
        final String clusterId = injector().getInstance(ClusterConfigService.class).get(ClusterId.class).clusterId();
        final Storage storage = storage();
        final String bucket = bucket(storage);

        // A bucket that cannot be accessed fails the save before anything is claimed.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> backends.saveBackend(gcs("Unknown", "no-such-bucket", "out")))
                .getMessage().startsWith("Unable to access GCS bucket"));
        final String backend = backends.saveBackend(gcs("GCS", bucket, "out")).id();
        // Saving claims the output path by writing out/clusterid.json; the regex pulls out the
        // cluster_id value, which must be this cluster's id.
        assertEquals(clusterId, new String(storage.get(bucket, "out/clusterid.json").getContent(), StandardCharsets.UTF_8)
                .replaceAll(".*\"cluster_id\":\"([^\"]+)\".*", "$1"));

        final String streamId = stream("GCS " + bucket);
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        // Makes the new backend the active one; the test then waits for the runtime to open its
        // catalog.
        backends.writeConfig(new DataWarehouseConfig(backend, Duration.ofSeconds(2), DataWarehouseConfig.DEFAULT_ICEBERG_TARGET_SIZE,
                DataWarehouseConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE, DataWarehouseConfig.DEFAULT_PARQUET_PAGE_SIZE,
                DataWarehouseConfig.DEFAULT_JOURNAL_READER_BATCH_SIZE, false, Duration.ofHours(1), Optional.empty(), true, -1, 1, 3, 2500, null));
        // Passed to the selection service and shut down in finally so that no scheduled thread
        // outlives the test.
        final ScheduledExecutorService licenceChecks = Executors.newSingleThreadScheduledExecutor();
        try {
            settle(() -> runtime.activeCatalog().isPresent());
            final IcebergCatalog catalog = runtime.activeCatalog().orElseThrow();
            final List<org.graylog2.plugin.streams.Stream> streams = List.of(injector().getInstance(StreamService.class).load(streamId));
            // The licence check is overridden to always pass, so selection does not depend on an
            // installed licence.
            final ArchiveLicenseCheck licensed = new ArchiveLicenseCheck(injector().getInstance(LicenseManager.class)) {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            final DataLakeArchiveSelectionService selection = new DataLakeArchiveSelectionService(
                    injector().getInstance(DataLakeConfigurationService.class), injector().getInstance(EventBus.class), backends, licensed, licenceChecks);
            // Selection starts out with no eligible configs; this waits until the stream becomes
            // eligible.
            await("the licence check", () -> !selection.getEligibleArchiveConfigs(streams).isEmpty());
            // Baselines are read before writing, so the later checks measure only this test's I/O.
            final long written = counter(GCS + FileIOMetricsContext.WRITE_BYTES), writes = counter(GCS + FileIOMetricsContext.WRITE_OPERATIONS);
            // Both messages are routed to DataLakeOutput by name; the second one is also routed to
            // the indexer.
            new DataLakeOutput(selection, injector().getInstance(DataLakeJournalWriter.class)).writeFiltered(List.of(
                    new FilteredMessage(message("g1", 1_700_000_000L, "alpha"), streams, Set.of(DataLakeOutput.NAME)),
                    new FilteredMessage(message("g2", 1_700_000_100L, "beta"), streams, Set.of(DataLakeOutput.NAME, FilteredMessage.INDEXER))));
            // The commit happens asynchronously, so this waits for both the table and its first
            // snapshot.
            await("the commit", () -> catalog.tableExists(IcebergTableProvider.tableIdentifier(streamId))
                    && catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId)).currentSnapshot() != null);

            final Table table = catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId));
            assertInstanceOf(GCSFileIOWithMetrics.class, table.io());
            assertTrue(table.location().startsWith("gs://" + bucket + "/out/"), table.location());
            // The read baseline is taken just before the rows are read back, so the later check
            // counts those reads.
            final long read = counter(GCS + FileIOMetricsContext.READ_BYTES);
            assertEquals(List.of("g1", "g2"), rows(table).stream().map(row -> row.getField("id")).toList());
            // The manifest list and every data file path are collected so the purge can be checked
            // afterwards.
            final List<String> files = new ArrayList<>(List.of(table.currentSnapshot().manifestListLocation()));
            try (CloseableIterable<FileScanTask> tasks = table.newScan().planFiles()) {
                for (FileScanTask task : tasks) {
                    final String path = task.file().path().toString();
                    files.add(path);
                    assertTrue(path.startsWith("gs://" + bucket + "/out/"), path);
                    // The size recorded in the table metadata must equal the size of the object in
                    // the bucket.
                    assertEquals(task.file().fileSizeInBytes(), storage.get(BlobId.fromGsUtilUri(path)).getSize());
                }
            }
            assertTrue(counter(GCS + FileIOMetricsContext.WRITE_BYTES) > written);
            assertTrue(counter(GCS + FileIOMetricsContext.WRITE_OPERATIONS) > writes);
            assertTrue(counter(GCS + FileIOMetricsContext.READ_BYTES) > read);
            // A purge deletes the table's files in a batch.
            catalog.dropTable(IcebergTableProvider.tableIdentifier(streamId), true);
            // The storage client's get returns null for an absent object, so every collected file
            // must be gone.
            files.forEach(path -> assertNull(storage.get(BlobId.fromGsUtilUri(path)), path));
        } finally {
            licenceChecks.shutdownNow();
            // Clears the catalogs collection and this stream's config, then resets to no backend
            // and waits until no catalog is active, before the backend is deleted.
            collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(new Document());
            collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(Filters.eq("stream_id", streamId));
            backends.writeConfig(new DataWarehouseConfig(null));
            settle(() -> runtime.activeCatalog().isEmpty());
        }
        backends.deleteBackend(backend);
        // Deleting this cluster's own backend removes its claim file.
        assertNull(storage.get(bucket, "out/clusterid.json"));
    }

    @Test
    void claimsOfOtherClustersAndSettingsRules() throws Exception {
        final DataLakeBackendService backends = injector().getInstance(DataLakeBackendService.class);
        final Storage storage = storage();
        final String bucket = bucket(storage);
        // A claim by another cluster placed under taken/ before the save is attempted.
        storage.create(BlobInfo.newBuilder(BlobId.of(bucket, "taken/clusterid.json")).build(),
                "{\"cluster_id\":\"another-cluster\"}".getBytes(StandardCharsets.UTF_8));
        // The save is refused with this exact message, and no backend document is stored.
        assertEquals("The backend is already claimed by another cluster.",
                assertThrows(IllegalStateException.class, () -> backends.saveBackend(gcs("Taken", bucket, "taken"))).getMessage());
        assertEquals(0, collection(DataLakeBackendService.COLLECTION_NAME).countDocuments(Filters.eq("title", "Taken")));
        // Deleting a backend leaves another cluster's claim in place.
        final String own = backends.saveBackend(gcs("Own", bucket, "own")).id();
        // The claim is rewritten to name another cluster after this cluster saved the backend.
        storage.create(BlobInfo.newBuilder(BlobId.of(bucket, "own/clusterid.json")).build(),
                "{\"cluster_id\":\"another-cluster\"}".getBytes(StandardCharsets.UTF_8));
        backends.deleteBackend(own);
        // The claim names another cluster, so deleting the backend leaves the file in place.
        assertNotNull(storage.get(bucket, "own/clusterid.json"));

        // An endpoint without scheme and a blank project id are dropped; the rest become the client's properties.
        final GCSBackendSettingsDTO bare = GCSBackendSettingsDTO.builder().bucket(bucket).outputPath("p")
                .endpointUri(URI.create("storage")).projectId("  ").build();
        assertEquals(Optional.empty(), bare.endpointUri());
        assertEquals(Optional.empty(), bare.projectId());
        // With no endpoint and no project id the properties map is empty; both arguments are given
        // as null here.
        assertEquals(Map.of(), bare.toIcebergProperties(null, null));
        // A full endpoint and project id map to gcs.service.host and gcs.project-id.
        assertEquals(Map.of("gcs.service.host", endpoint(), "gcs.project-id", "test-project"),
                ((GCSBackendSettingsDTO) gcs("Props", bucket, "p").settings()).toIcebergProperties(null, null));
        assertEquals("gs://" + bucket + "/p", bare.dataLakeLocation());
    }
}
