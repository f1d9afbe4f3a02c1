/*
 * Tests the S3 data lake backend against a local S3 test proxy, whose objects map to paths on disk
 * that the test reads and writes directly. The first test saves backends and checks three
 * rejection messages: a missing bucket, a wrong secret, and a bucket another cluster has claimed.
 * It then saves a valid backend, activates it and pushes two messages through a `DataLakeOutput`
 * whose licence check always passes. It checks the Iceberg table, the files in the bucket and the
 * S3 metric counters, then tears down and confirms the claim is gone. The second test covers the
 * settings alone: the secret on update, the emitted Iceberg properties, endpoint and region
 * normalisation, and the claim object's rules.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import com.google.common.eventbus.EventBus;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.apache.iceberg.Table;
import org.apache.iceberg.io.FileIOMetricsContext;
import org.bson.Document;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.outputs.FilteredMessage;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeOutput;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.zennoren.plugins.license.api.LicenseManager;

class DataLakeS3BackendTest {
    /**
     * Prefix of the S3 FileIO metric names; a `FileIOMetricsContext` constant is appended to it
     * and the result is read through `counter`, for example `S3 + WRITE_BYTES`.
     */
    static final String S3 = "org.zennoren.iceberg.file.io.s3.";

    static S3BackendSettingsDTO.Builder settings(S3TestProxy proxy, String bucket, String secret) {
        return S3BackendSettingsDTO.builder().bucket(bucket).outputPath("archive").awsRegion("us-east-1").endpointUri(proxy.endpoint)
                .awsAccessKeyId(S3TestProxy.ACCESS_KEY_ID).awsSecretAccessKey(injector().getInstance(EncryptedValueService.class).encrypt(secret));
    }

    /**
     * Wraps settings in a titled backend config, which is the input `saveBackend` takes in every
     * rejection and success case below.
     */
    static DataLakeBackendConfig backend(String title, S3BackendSettingsDTO settings) {
        return DataLakeBackendConfig.builder().title(title).settings(settings).build();
    }

    @Test
    void s3BackendIsCheckedAndClaimedAndTakesTheWrittenRows() throws Exception {
        final S3TestProxy proxy = S3TestProxy.get();
        final DataLakeBackendService backends = injector().getInstance(DataLakeBackendService.class);
        final DataLakeRuntimeService runtime = injector().getInstance(DataLakeRuntimeService.class);
        final String clusterId = injector().getInstance(ClusterConfigService.class).get(ClusterId.class).clusterId();
        // The `System.nanoTime()` suffix gives each run its own bucket name on the shared proxy,
        // so files left by another run cannot affect the listings below.
        final String bucket = proxy.bucket("lake-" + System.nanoTime());

        // "missing-bucket" never goes through `proxy.bucket`, so validation fails before access is
        // tried; the message names the bucket in angle brackets.
        assertEquals("S3 bucket <missing-bucket> does not exist.", assertThrows(IllegalArgumentException.class,
                () -> backends.saveBackend(backend("S3", settings(proxy, "missing-bucket", S3TestProxy.SECRET_ACCESS_KEY).build()))).getMessage());
        // The bucket exists but the secret is "wrong", so this is the access-denied message rather
        // than the missing-bucket one.
        assertEquals("Access to S3 bucket <" + bucket + "> denied. Please verify the access key id and secret access key.",
                assertThrows(IllegalArgumentException.class, () -> backends.saveBackend(backend("S3", settings(proxy, bucket, "wrong").build()))).getMessage());
        // This bucket is pre-claimed by writing `clusterid.json` under the "archive" output path
        // with a foreign cluster id. The directory is created first because `Files.writeString`
        // does not create parent directories. The save then fails with an `IllegalStateException`
        // instead of an `IllegalArgumentException`.
        final String claimed = proxy.bucket("claimed-" + System.nanoTime());
        Files.createDirectories(proxy.object(claimed, "archive"));
        Files.writeString(proxy.object(claimed, "archive/clusterid.json"), "{\"cluster_id\":\"another-cluster\"}");
        assertEquals("The backend is already claimed by another cluster.", assertThrows(IllegalStateException.class,
                () -> backends.saveBackend(backend("S3", settings(proxy, claimed, S3TestProxy.SECRET_ACCESS_KEY).build()))).getMessage());

        // Saved: the probe is gone, the claim is there.
        final String backend = backends.saveBackend(backend("S3 " + bucket, settings(proxy, bucket, S3TestProxy.SECRET_ACCESS_KEY).build())).id();
        // `Files.list` holds an open directory stream, so it is closed by try-with-resources. The
        // list must contain exactly the claim file and nothing else.
        try (Stream<Path> files = Files.list(proxy.object(bucket, "archive"))) {
            assertEquals(List.of("clusterid.json"), files.map(file -> file.getFileName().toString()).toList());
        }
        // The claim names this server's cluster id, taken from `ClusterConfigService`.
        assertTrue(Files.readString(proxy.object(bucket, "archive/clusterid.json")).contains("\"cluster_id\":\"" + clusterId + "\""));

        final String streamId = stream("S3 written");
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        // Scheduler on which the selection service runs its licence checks; `shutdownNow` in
        // `finally` stops it whatever the outcome.
        final ScheduledExecutorService licenceChecks = Executors.newSingleThreadScheduledExecutor();
        try {
            // Activates the saved backend with a two-second commit interval. `settle` then waits
            // both for the catalog to appear and for the runtime loop to go back to waiting.
            backends.writeConfig(new DataWarehouseConfig(backend, Duration.ofSeconds(2), null));
            settle(() -> runtime.activeCatalog().isPresent());
            final IcebergCatalog catalog = runtime.activeCatalog().orElseThrow();
            final List<org.graylog2.plugin.streams.Stream> streams = List.of(injector().getInstance(StreamService.class).load(streamId));
            // Overrides `isValid` to return true, so the selection service treats the stream as
            // licensed. The injected output uses the real check, and `DataLakeWriteTest` shows it
            // writes nothing.
            final ArchiveLicenseCheck licensed = new ArchiveLicenseCheck(injector().getInstance(LicenseManager.class)) {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            final DataLakeArchiveSelectionService selection = new DataLakeArchiveSelectionService(
                    injector().getInstance(DataLakeConfigurationService.class), injector().getInstance(EventBus.class), backends, licensed, licenceChecks);
            // Eligibility comes from the licence check running on `licenceChecks`, so it is not
            // there at once and has to be polled.
            await("the licence check", () -> !selection.getEligibleArchiveConfigs(streams).isEmpty());
            // The metric registry is shared by all tests, so the counters are recorded before
            // writing and compared afterwards rather than checked against fixed values.
            final long written = counter(S3 + FileIOMetricsContext.WRITE_BYTES), writes = counter(S3 + FileIOMetricsContext.WRITE_OPERATIONS);
            // Both messages are routed only to the data lake output and carry timestamps one
            // second apart, so exactly two rows, "s1" and "s2", are expected.
            new DataLakeOutput(selection, injector().getInstance(DataLakeJournalWriter.class)).writeFiltered(List.of(
                    new FilteredMessage(message("s1", 1_700_000_000L, "alpha"), streams, Set.of(DataLakeOutput.NAME)),
                    new FilteredMessage(message("s2", 1_700_000_001L, "beta"), streams, Set.of(DataLakeOutput.NAME))));
            // The `&&` short-circuits, so `loadTable` is called only once the table exists. A
            // snapshot means the commit has happened, not just that the table was created.
            await("the commit", () -> catalog.tableExists(IcebergTableProvider.tableIdentifier(streamId))
                    && catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId)).currentSnapshot() != null);

            final Table table = catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId));
            assertEquals("s3://" + bucket + "/archive/data_lake/streams/" + streamId, table.location());
            final long read = counter(S3 + FileIOMetricsContext.READ_BYTES);
            assertEquals(List.of("s1", "s2"), rows(table).stream().map(row -> row.getField("id")).toList());
            try (Stream<Path> files = Files.walk(proxy.object(bucket, "archive/data_lake/streams/" + streamId))) {
                final List<String> names = files.map(Path::toString).toList();
                // `names::toString` supplies the full file listing as the failure message.
                assertTrue(names.stream().anyMatch(name -> name.contains("/data/") && name.endsWith(".parquet")), names::toString);
                assertTrue(names.stream().anyMatch(name -> name.contains("/metadata/") && name.endsWith(".metadata.json")), names::toString);
            }
            assertTrue(counter(S3 + FileIOMetricsContext.WRITE_BYTES) > written);
            assertTrue(counter(S3 + FileIOMetricsContext.WRITE_OPERATIONS) > writes);
            assertTrue(counter(S3 + FileIOMetricsContext.READ_BYTES) > read);
            // `dropTable` with purge set to true removes the files as well, which the next line
            // checks on the proxy's disk.
            catalog.dropTable(IcebergTableProvider.tableIdentifier(streamId), true);
            assertFalse(Files.exists(proxy.object(bucket, "archive/data_lake/streams/" + streamId + "/metadata")));
        } finally {
            // Cleanup order: stop the licence checks, then clear this stream's catalog and archive
            // config, then deactivate the backend and let `settle` see the catalog go away. Only
            // after that does `deleteBackend` run.
            licenceChecks.shutdownNow();
            collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(new Document());
            collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(new Document("stream_id", streamId));
            backends.writeConfig(new DataWarehouseConfig(null));
            settle(() -> runtime.activeCatalog().isEmpty());
            backends.deleteBackend(backend);
        }
        // Deleting the backend drops its claim.
        assertFalse(Files.exists(proxy.object(bucket, "archive/clusterid.json")));
    }

    @Test
    void s3SettingsKeepOrDeleteTheSecretDropAnEndpointWithoutSchemeAndEmitKeysAsAPair() throws Exception {
        // Works on settings objects alone, except for the last block, which validates a real
        // bucket on the proxy.
        final S3TestProxy proxy = S3TestProxy.get();
        final EncryptedValueService encryption = injector().getInstance(EncryptedValueService.class);
        final S3BackendSettingsDTO stored = settings(proxy, "bucket", "stored-secret").build();
        // `incoming` differs in bucket and secret, so the result shows which fields come from the
        // update and which are carried over.
        final S3BackendSettingsDTO incoming = settings(proxy, "other-bucket", "unused").build();

        // An update asking to keep the secret takes the stored one; asking to delete stores an unset one; a new one replaces it.
        final S3BackendSettingsDTO kept = (S3BackendSettingsDTO) stored.prepareForUpdate(
                incoming.toBuilder().awsSecretAccessKey(new EncryptedValue(null, null, true, false)).build());
        // `EncryptedValue`'s third flag set to true asks to keep the secret, and the fourth set to
        // true asks to delete it. The bucket still comes from `incoming`.
        assertEquals("other-bucket", kept.bucket());
        assertEquals("stored-secret", encryption.decrypt(kept.awsSecretAccessKey().orElseThrow()));
        final S3BackendSettingsDTO deleted = (S3BackendSettingsDTO) stored.prepareForUpdate(
                incoming.toBuilder().awsSecretAccessKey(new EncryptedValue(null, null, false, true)).build());
        // A deleted secret is still present as an `Optional` value, but that value reports `isSet`
        // as false.
        assertFalse(deleted.awsSecretAccessKey().orElseThrow().isSet());
        // With neither flag set, `incoming`'s encrypted "unused" replaces the stored secret.
        assertEquals("unused", encryption.decrypt(((S3BackendSettingsDTO) stored.prepareForUpdate(incoming)).awsSecretAccessKey().orElseThrow()));

        // The Iceberg properties: endpoint with path-style access, the keys as a pair.
        final Map<String, String> properties = stored.toIcebergProperties(encryption, "/data");
        // An endpoint comes with path-style access switched on. The region goes out as
        // "client.region", and the secret is decrypted into plain text in the map.
        assertEquals(proxy.endpoint.toString(), properties.get("s3.endpoint"));
        assertEquals("true", properties.get("s3.path-style-access"));
        assertEquals("us-east-1", properties.get("client.region"));
        assertEquals(S3TestProxy.ACCESS_KEY_ID, properties.get("s3.access-key-id"));
        assertEquals("stored-secret", properties.get("s3.secret-access-key"));
        assertEquals("s3://bucket/archive", stored.dataLakeLocation());

        // An endpoint without a scheme is dropped; a key id without a secret emits neither key.
        final S3BackendSettingsDTO bare = stored.toBuilder().endpointUri(URI.create("s3.example.org")).awsRegion("").build();
        // The builder normalises its input: an endpoint with no scheme becomes an empty
        // `Optional`, and so does an empty region.
        assertTrue(bare.endpointUri().isEmpty());
        assertTrue(bare.awsRegion().isEmpty());
        // Uses `deleted`, whose secret is unset, so a key id with no usable secret emits neither
        // key. The schemeless endpoint emits neither endpoint property.
        final Map<String, String> unpaired = deleted.toBuilder().endpointUri(URI.create("s3.example.org")).build().toIcebergProperties(encryption, "/data");
        assertFalse(unpaired.containsKey("s3.endpoint") || unpaired.containsKey("s3.path-style-access"));
        assertFalse(unpaired.containsKey("s3.access-key-id") || unpaired.containsKey("s3.secret-access-key"));
        // The reverse pairing: an empty key id together with a set secret also leaves the secret
        // out.
        assertFalse(stored.toBuilder().awsAccessKeyId("").build().toIcebergProperties(encryption, "/data").containsKey("s3.secret-access-key"));

        // The claim object: read, written, and removed only for the cluster it names.
        final String bucket = proxy.bucket("rules-" + System.nanoTime());
        final BackendAccessValidator validator = injector().getInstance(BackendAccessValidatorFactory.class)
                .create(settings(proxy, bucket, S3TestProxy.SECRET_ACCESS_KEY).build());
        // `testAccess` runs first on a fresh bucket that has no claim object yet.
        validator.testAccess();
        assertTrue(validator.readClusterAssignment().isEmpty());
        // Claiming an unclaimed bucket returns true, and reading the assignment then gives back
        // the claimed id.
        assertTrue(validator.claimBackendForCluster(new ClusterId("one")));
        assertEquals(Optional.of(new ClusterId("one")), validator.readClusterAssignment());
        // Removal checks the id: "two" leaves the claim of "one" in place, while "one" deletes the
        // file.
        validator.removeClusterAssignment(new ClusterId("two"));
        assertTrue(Files.exists(proxy.object(bucket, "archive/clusterid.json")));
        validator.removeClusterAssignment(new ClusterId("one"));
        assertFalse(Files.exists(proxy.object(bucket, "archive/clusterid.json")));
    }
}
