/*
 * Checks and manages a Google Cloud Storage bucket as a data warehouse backend. testAccess
 * confirms that the configured bucket can be fetched. The cluster assignment is kept as a JSON
 * ClusterId object under the output path. The interface's default methods read and write that
 * object to assert, claim or check ownership. Every operation builds a fresh Storage client from
 * the settings, and no client is kept between calls.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.zennoren.plugins.datawarehouse.backend.GCSBackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCSBackendValidator implements BackendAccessValidator {
    public static final String CLUSTER_ID_KEY = "clusterid.json";
    private static final Logger LOG = LoggerFactory.getLogger(GCSBackendValidator.class);

    private final GCSBackendSettingsDTO accessDetails;
    private final ObjectMapper objectMapper;

    public GCSBackendValidator(GCSBackendSettingsDTO accessDetails, ObjectMapper objectMapper) {
        this.accessDetails = accessDetails;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        // The client is built outside the try, so a failure while building it is not wrapped in
        // BackendAccessException.
        final var storage = getStorage();
        try {
            Bucket bucket = storage.get(accessDetails.bucket());

            if (!bucket.exists()) {
                throw new BackendAccessException("GCS bucket does not exist");
            }
        } catch (Exception e) {
            throw new BackendAccessException("Unable to access GCS bucket. Please verify bucket name and project id.", e);
        }
    }

    /**
     * Host and project id are set only when present. Credentials are not set here, so the client
     * library's default lookup applies.
     */
    private Storage getStorage() {
        final var builder = StorageOptions.newBuilder();

        accessDetails.endpointUri().ifPresent(endpointUri -> builder.setHost(endpointUri.toString()));
        accessDetails.projectId().ifPresent(builder::setProjectId);

        final var storageOptions = builder.build();
        final Storage storage = storageOptions.getService();
        return storage;
    }

    /**
     * Example: an output path of "archive" gives the object name "archive/clusterid.json". The
     * path is used as given, so a trailing slash in it is kept.
     */
    private String buildKeyForClusterId() {
        return accessDetails.outputPath() + "/" + CLUSTER_ID_KEY;
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        var storage = getStorage();

        var blobPath = buildKeyForClusterId();
        var blob = storage.get(accessDetails.bucket(), blobPath);

        // storage.get returns null for a missing object, so an absent object reads as no
        // assignment instead of failing.
        if (blob != null && blob.exists()) {
            try {
                return Optional.of(objectMapper.readValue(blob.getContent(), ClusterId.class));
            } catch (IOException e) {
                throw new BackendAccessException("Unable to read cluster assignment from GCS (" + blobPath + ").", e);
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        final var blob = buildKeyForClusterId();
        var storage = getStorage();

        final var blobId = BlobId.of(accessDetails.bucket(), blob);
        final var blobInfo = BlobInfo.newBuilder(blobId).setContentType("application/json").build();

        try {
            final var json = objectMapper.writeValueAsString(clusterId);
            final var bytes = json.getBytes(StandardCharsets.UTF_8);

            storage.create(blobInfo, bytes);

            return true;
        } catch (JsonProcessingException e) {
            LOG.error("Unable to upload {} to GCS.", blob, e);
        }

        return false;
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        if (ownsClusterAssignment(clusterId)) {
            var blobPath = buildKeyForClusterId();
            var storage = getStorage();

            try {
                var blob = storage.get(accessDetails.bucket(), blobPath);

                if (blob != null && blob.exists()) {
                    blob.delete();
                }
            } catch (Exception e) {
                throw new BackendAccessException("Unable to remove cluster assignment from GCS", e);
            }
        }
    }
}
