package org.zennoren.plugins.archive.backends.gcs;

import com.google.cloud.NoCredentials;
import com.google.cloud.storage.StorageOptions;

/**
 * Makes a client for the bucket of GCS backend settings. An endpoint URI replaces the GCS host and
 * is reached without credentials; otherwise the library finds the default credentials.
 */
public class GcsBucketFactory {
    public GcsBucketClient create(GcsBackendSettingsDTOV1 settings) {
        final StorageOptions.Builder builder = StorageOptions.newBuilder();
        settings.endpointUri().ifPresent(endpointUri -> builder.setHost(endpointUri.toString()).setCredentials(NoCredentials.getInstance()));
        settings.projectId().ifPresent(builder::setProjectId);
        return new GcsBucketClient(builder.build().getService(), settings.bucket());
    }
}
