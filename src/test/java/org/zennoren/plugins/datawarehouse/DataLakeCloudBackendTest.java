/*
 * Tests the cloud mode of the backend service, which builds exactly one backend from start-up
 * settings instead of from stored records. Each test parses a settings map into
 * DataLakeSystemConfig with JadConfig. It then builds a fresh Guice injector that borrows the node
 * id, node listing, object mapper, encryption service and cluster config from the shared test
 * server, and binds DataLakeCloudBackendService as an eager singleton. Any exception thrown while
 * constructing the service therefore surfaces from createInjector as a CreationException, and
 * startFailure hands back its cause for message checks. Cases cover a folder backend, an S3 bucket
 * served by an in-process S3Proxy over a jclouds in-memory store, a disabled backend, bad
 * settings, and unreachable or foreign-claimed locations.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.datawarehouse.DataLakeBackendTest.claimOf;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.cluster.nodes.ServerNodeService;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.encryption.EncryptedValueService;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;

/**
 * Cloud mode: the one backend made from the settings at the start. The shared server runs with is_cloud=false, so each
 * test starts the cloud binding of DataLakeModule in an injector of its own, made of the running server's parts.
 */
class DataLakeCloudBackendTest {
    /**
     * Starts the cloud backend service from the settings, as DataLakeModule binds it with is_cloud=true, on an event bus
     * of its own (as a new start of this node, whose id the nodes collection lists as active).
     */
    static DataLakeBackendService start(Map<String, String> settings) throws Exception {
        // Parsing happens before any injector exists, so a failure here would escape start as a
        // plain exception and fail assertThrows; the tests below expect setting errors to come
        // only from constructing the service.
        final DataLakeSystemConfig systemConfig = new DataLakeSystemConfig();
        new JadConfig(new InMemoryRepository(settings), systemConfig).process();
        // The shared server's injector; the instances rebound below give the cloud service the
        // same node id, cluster id and encryption key as that server, which is why the claim and
        // the decrypted secret can be compared with the server's values.
        final Injector server = TestServer.injector();
        // One new bus per start, bound under both ClusterEventBus and EventBus so every injection
        // point of either type in the service gets this same instance.
        final ClusterEventBus eventBus = new ClusterEventBus();
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(DataLakeSystemConfig.class).toInstance(systemConfig);
                bind(ClusterEventBus.class).toInstance(eventBus);
                bind(EventBus.class).toInstance(eventBus);
                bind(NodeId.class).toInstance(server.getInstance(NodeId.class));
                // A generic type cannot be bound by its class, so a TypeLiteral names
                // NodeService<ServerNodeDto>; the shared server's ServerNodeService supplies the
                // listing of active nodes.
                bind(new TypeLiteral<NodeService<ServerNodeDto>>() {}).toInstance(server.getInstance(ServerNodeService.class));
                bind(ObjectMapper.class).toInstance(server.getInstance(ObjectMapper.class));
                bind(EncryptedValueService.class).toInstance(server.getInstance(EncryptedValueService.class));
                bind(ClusterConfigService.class).toInstance(server.getInstance(ClusterConfigService.class));
                // asEagerSingleton makes Guice construct the service inside createInjector, so a
                // constructor failure is wrapped in CreationException there rather than at
                // getInstance.
                bind(DataLakeBackendService.class).to(DataLakeCloudBackendService.class).asEagerSingleton();
            }
        }).getInstance(DataLakeBackendService.class);
    }

    /**
     * Reads its arguments as alternating key and value and always starts from
     * data_warehouse_backend_enabled=true; a later pair overrides an earlier one, so
     * settings("a","1","a","2") yields a=2. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key. The copy into a HashMap makes the result mutable, which the S3 test relies on
     * when it swaps the secret and the bucket.
     */
    static Map<String, String> settings(String... keysAndValues) {
        final Map<String, String> settings = new HashMap<>(Map.of("data_warehouse_backend_enabled", "true"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    /** The cause that stopped the start, with its message. */
    static Throwable startFailure(Map<String, String> settings) {
        // A start that succeeds, or one that fails with anything other than CreationException,
        // fails the calling test here.
        return assertThrows(CreationException.class, () -> start(settings)).getCause();
    }

    @Test
    void theFolderBackendFromTheSettingsIsCheckedClaimedAndKeptActive() throws Exception {
        final Path path = Files.createTempDirectory("cloud-lake");
        final DataLakeBackendService cloud = start(settings("data_warehouse_backend_type", "fs-1",
                "data_warehouse_output_path", path.toString(),
                "data_warehouse_iceberg_commit_interval", "5m",
                "data_warehouse_retention", "P7D"));

        // This node's handler answered the shared-folder check; its directory is gone and the claim is this cluster's.
        assertEquals(List.of("clusterid.json"), List.of(path.toFile().list()));
        // claimOf reads the cluster id out of the folder's clusterid.json; it must match the
        // shared server's id because the cloud injector borrowed that server's
        // ClusterConfigService.
        assertEquals(TestServer.injector().getInstance(ClusterConfigService.class).get(ClusterId.class).clusterId(), claimOf(path));

        final DataWarehouseConfig config = cloud.getConfig();
        assertEquals(DataLakeCloudBackendService.CLOUD_BACKEND_OBJECT_ID, config.activeBackend());
        // The setting "5m" comes back as five minutes and "P7D" as seven days.
        assertEquals(Duration.ofMinutes(5), config.icebergCommitInterval());
        assertEquals(Duration.ofDays(7), config.retentionTime());
        // isEnabled(config) is true only for a config whose active backend is the cloud id, so an
        // arbitrary other id is refused.
        assertTrue(cloud.isEnabled() && cloud.isEnabled(config));
        assertFalse(cloud.isEnabled(new DataWarehouseConfig("another-backend")));

        // The single backend is reachable only under CLOUD_BACKEND_OBJECT_ID and the title "Cloud
        // backend"; any other id yields an empty Optional.
        final DataLakeBackendConfig backend = cloud.getBackend(DataLakeCloudBackendService.CLOUD_BACKEND_OBJECT_ID).orElseThrow();
        assertEquals(List.of(backend), cloud.allBackends());
        assertEquals(backend, cloud.findBackendByTitle("Cloud backend").orElseThrow());
        assertEquals(path.toString(), ((FSBackendSettingsDTO) backend.settings()).outputPath());
        assertTrue(cloud.getBackend("another-backend").isEmpty());

        // Nothing is changed at run time; a second start on the same folder finds its own claim.
        assertEquals("Not supported on cloud", assertThrows(UnsupportedOperationException.class, () -> cloud.writeConfig(config)).getMessage());
        assertThrows(UnsupportedOperationException.class, () -> cloud.saveBackend(backend));
        assertThrows(UnsupportedOperationException.class, () -> cloud.deleteBackend(backend.id()));
        // The second start succeeds on the same folder and yields an equal backend, so id, title
        // and settings are derived only from the settings map.
        assertEquals(backend, start(settings("data_warehouse_backend_type", "fs-1", "data_warehouse_output_path", path.toString()))
                .allBackends().get(0));
    }

    @Test
    void thisNodeListedActiveAnswersTheFolderCheckOfItsOwnStart() throws Exception {
        final Injector server = TestServer.injector();
        // Precondition: the shared server's node id must be among the active nodes, since the
        // start's folder check is answered through that node.
        assertTrue(server.getInstance(ServerNodeService.class).allActive().containsKey(server.getInstance(NodeId.class).toString()));
        final DataLakeBackendService cloud = start(settings("data_warehouse_backend_type", "fs-1",
                "data_warehouse_output_path", Files.createTempDirectory("cloud-lake").toString()));
        assertTrue(cloud.isEnabled(cloud.getConfig()));
    }

    @Test
    void aDisabledBackendLeavesNoneActive() throws Exception {
        // Map.of bypasses settings(), so data_warehouse_backend_enabled is absent; even with s3-1
        // and no bucket or credentials, which fail the enabled start below, this start succeeds
        // and checks nothing.
        final DataLakeBackendService cloud = start(Map.of("data_warehouse_backend_type", "s3-1"));
        assertFalse(cloud.isEnabled());
        assertEquals(null, cloud.getConfig().activeBackend());
        // With no backend the commit interval falls back to the default, while retention stays
        // null.
        assertEquals(DataWarehouseConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL, cloud.getConfig().icebergCommitInterval());
        assertEquals(null, cloud.getConfig().retentionTime());
        assertEquals(List.of(), cloud.allBackends());
        assertTrue(cloud.getBackend(DataLakeCloudBackendService.CLOUD_BACKEND_OBJECT_ID).isEmpty());
    }

    @Test
    void settingsErrorsStopTheStartNamingTheSetting() throws Exception {
        final String path = Files.createTempDirectory("cloud-lake").toString();
        // Errors name the offending setting before a colon; a missing type and a blank " " type
        // give this same message.
        final String typeMessage = "data_warehouse_backend_type: must be configured either to: fs-1 or s3-1 depending on the configured backend";
        assertEquals(typeMessage, startFailure(settings("data_warehouse_output_path", path)).getMessage());
        assertEquals(typeMessage, startFailure(settings("data_warehouse_backend_type", " ", "data_warehouse_output_path", path)).getMessage());
        // With s3-1 and credentials but no bucket, the bucket setting is named.
        assertEquals("data_warehouse_s3_bucket: must be configured when selecting a s3 backend",
                startFailure(settings("data_warehouse_backend_type", "s3-1", "data_warehouse_output_path", "lake",
                        "data_warehouse_s3_access_key_id", "key", "data_warehouse_s3_secret_access_key", "secret")).getMessage());
        // fs-1 without data_warehouse_output_path fails with a message that names no setting.
        assertEquals("Output path is required", startFailure(settings("data_warehouse_backend_type", "fs-1")).getMessage());
        assertEquals("Unsupported backend type: gcs-1",
                startFailure(settings("data_warehouse_backend_type", "gcs-1", "data_warehouse_output_path", path)).getMessage());
        // Both the missing-type and missing-bucket failures must be IllegalArgumentException;
        // failure.toString() in the message shows the actual type when it is not.
        for (Throwable failure : List.of(startFailure(settings("data_warehouse_output_path", path)),
                startFailure(settings("data_warehouse_backend_type", "s3-1", "data_warehouse_output_path", path)))) {
            assertTrue(failure instanceof IllegalArgumentException, failure.toString());
        }
        // Nothing was written to the folder by a start that stopped on its settings.
        assertEquals(0, Path.of(path).toFile().list().length);
    }

    @Test
    void anUnreachableOrForeignFolderStopsTheStart() throws Exception {
        final Path path = Files.createTempDirectory("cloud-lake");
        // A path below the temp folder that was never created makes the check fail.
        final Throwable missing = startFailure(settings("data_warehouse_backend_type", "fs-1",
                "data_warehouse_output_path", path.resolve("missing").toString()));
        assertTrue(missing instanceof IllegalStateException);
        // The message joins the fixed cloud-backend prefix and the path error, including the
        // double space between them.
        assertEquals("Unable to access configured cloud backend for Data Lake:  Path does not exist: " + path.resolve("missing"), missing.getMessage());

        // A claim file with another cluster's id makes the folder foreign.
        Files.writeString(path.resolve("clusterid.json"), "{\"cluster_id\":\"another-cluster\"}");
        assertEquals("The backend is already claimed by another cluster.", startFailure(settings("data_warehouse_backend_type", "fs-1",
                "data_warehouse_output_path", path.toString())).getMessage());
        // The refused start leaves the foreign claim in place.
        assertEquals("another-cluster", claimOf(path));
    }

    @Test
    void theS3BackendFromTheSettingsIsCheckedAndClaimed() throws Exception {
        // The jclouds "transient" provider is an in-memory blob store, and its container
        // "cloud-lake" serves as the bucket.
        final BlobStore blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        blobs.createContainerInLocation(null, "cloud-lake");
        final int port;
        // Binding port 0 lets the OS pick a free port; the socket closes again before S3Proxy
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Requests must be signed with this key pair, so the wrong-secret start below is rejected.
        final S3Proxy s3 = S3Proxy.builder().blobStore(blobs).endpoint(URI.create("http://127.0.0.1:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "cloud-key", "cloud-secret").build();
        s3.start();
        try {
            // data_warehouse_output_path "lake" becomes the key prefix inside the bucket, so the
            // claim lands at lake/clusterid.json.
            final Map<String, String> settings = settings("data_warehouse_backend_type", "s3-1", "data_warehouse_output_path", "lake",
                    "data_warehouse_s3_bucket", "cloud-lake", "data_warehouse_s3_region", "us-east-1",
                    "data_warehouse_s3_endpoint_uri", "http://127.0.0.1:" + port,
                    "data_warehouse_s3_access_key_id", "cloud-key", "data_warehouse_s3_secret_access_key", "cloud-secret");
            final DataLakeBackendService cloud = start(settings);
            assertEquals(DataLakeCloudBackendService.CLOUD_BACKEND_OBJECT_ID, cloud.getConfig().activeBackend());
            final S3BackendSettingsDTO backend = (S3BackendSettingsDTO) cloud.allBackends().get(0).settings();
            assertEquals(List.of("cloud-lake", "lake", "us-east-1", "http://127.0.0.1:" + port, "cloud-key"), List.of(backend.bucket(),
                    backend.outputPath(), backend.awsRegion().orElseThrow(), backend.endpointUri().orElseThrow().toString(), backend.awsAccessKeyId().orElseThrow()));
            // The secret is kept encrypted; the probe is gone and the claim is this cluster's.
            assertEquals("cloud-secret", TestServer.injector().getInstance(EncryptedValueService.class).decrypt(backend.awsSecretAccessKey().orElseThrow()));
            // A recursive listing is needed to see keys under the lake/ prefix.
            assertEquals(List.of("lake/clusterid.json"), blobs.list("cloud-lake", ListContainerOptions.Builder.recursive()).stream().map(blob -> blob.getName()).toList());

            // The same mutable map is edited in place; the secret is restored before the bucket
            // change so the last failure stems from the bucket alone.
            settings.put("data_warehouse_s3_secret_access_key", "wrong-secret");
            assertTrue(startFailure(settings).getMessage().startsWith("Unable to access configured cloud backend for Data Lake:  "));
            settings.put("data_warehouse_s3_secret_access_key", "cloud-secret");
            settings.put("data_warehouse_s3_bucket", "unknown-bucket");
            assertTrue(startFailure(settings).getMessage().contains("unknown-bucket"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            s3.stop();
        }
    }
}
