/*
 * Runs an S3-compatible proxy inside the test JVM, backed by a jclouds filesystem blob store in a
 * temporary folder, and requires the fixed key pair below on every request. The first call to get
 * builds the blob store, picks a port, starts the proxy, waits for it and then caches the result,
 * so later calls share one endpoint, folder and blob store. Tests create buckets through the blob
 * store directly and read written objects back as plain files under the folder.
 */
package org.zennoren.plugins.datawarehouse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The S3 replacement of the tests: s3proxy in-process on 127.0.0.1 with a folder blob store under a
 * temp dir and key checking on, started once per JVM.
 */
final class S3TestProxy {
    /**
     * Clients must sign with this pair, under either V2 or V4 signing, or the proxy rejects the
     * request.
     */
    static final String ACCESS_KEY_ID = "test-access-key";
    static final String SECRET_ACCESS_KEY = "test-secret-key";

    /**
     * Set only inside the synchronized get and never cleared, so one proxy serves every test until
     * the JVM exits.
     */
    private static S3TestProxy instance;

    final URI endpoint;
    final Path folder;
    final BlobStore blobStore;

    private S3TestProxy(URI endpoint, Path folder, BlobStore blobStore) {
        this.endpoint = endpoint;
        this.folder = folder;
        this.blobStore = blobStore;
    }

    static synchronized S3TestProxy get() throws Exception {
        if (instance == null) {
            final Path folder = Files.createTempDirectory("s3proxy");
            final Properties properties = new Properties();
            // Makes the filesystem provider keep each container as a directory and each blob as a
            // file below the temp folder, which is the layout object relies on.
            properties.setProperty("jclouds.filesystem.basedir", folder.toString());
            final BlobStore blobStore = ContextBuilder.newBuilder("filesystem").overrides(properties)
                    .build(BlobStoreContext.class).getBlobStore();
            // Listens on the loopback address only, at the port freePort found.
            final URI endpoint = URI.create("http://127.0.0.1:" + freePort());
            final S3Proxy proxy = S3Proxy.builder().blobStore(blobStore).endpoint(endpoint)
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY_ID, SECRET_ACCESS_KEY).build();
            proxy.start();
            // Polls the proxy state every 10 ms and publishes the instance only once the state
            // reads STARTED, so callers are never handed an endpoint that is not yet serving.
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
            instance = new S3TestProxy(endpoint, folder, blobStore);
        }
        return instance;
    }

    /** A new empty bucket. */
    String bucket(String name) {
        // A null location lets the blob store use its default; with the filesystem provider the
        // bucket becomes a directory under folder.
        blobStore.createContainerInLocation(null, name);
        return name;
    }

    /** Where the blob store keeps the object of that bucket and key. */
    Path object(String bucket, String key) {
        // Follows the filesystem layout of one directory per bucket with the key as a relative
        // path, e.g. bucket b and key x/y.csv give folder/b/x/y.csv.
        return folder.resolve(bucket).resolve(key);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose an unused port, and try-with-resources closes the socket
        // before returning so the proxy can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
