package org.zennoren.plugins.archive.backends.gcs;

import com.google.cloud.storage.Storage;

/**
 * One GCS bucket reached through a storage client; closing it closes the client.
 */
public class GcsBucketClient implements AutoCloseable {
    private final Storage storage;
    private final String bucket;

    public GcsBucketClient(Storage storage, String bucket) {
        this.storage = storage;
        this.bucket = bucket;
    }

    /**
     * The client answers null for a bucket the service does not know.
     */
    public boolean bucketExists() {
        return storage.get(bucket) != null;
    }

    @Override
    public void close() throws Exception {
        storage.close();
    }
}
