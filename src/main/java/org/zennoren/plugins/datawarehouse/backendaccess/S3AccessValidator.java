/*
 * Checks that a configured S3 bucket can be used as a data lake backend and keeps the record of
 * which cluster uses it. testAccess proves access by heading the bucket, then writing, reading
 * back and deleting a random probe object; the other methods read, write or delete the cluster id
 * object. Every method builds its own client from the stored settings and closes it before
 * returning, so calls share no connection and may come in any order. The only state is the
 * settings, the secret decryptor and the JSON mapper given at construction.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Validates access to an S3 bucket: the bucket must be reachable, and a probe object under the
 * output path must be written, read back and deleted. The cluster assignment is kept in the object
 * {@code <output_path>/clusterid.json}.
 */
public class S3AccessValidator implements BackendAccessValidator {
    /**
     * The object name joined to the output path by buildKey; its content is a ClusterId as JSON.
     */
    public static final String CLUSTER_ID_KEY = "clusterid.json";
    private static final Logger LOG = LoggerFactory.getLogger(S3AccessValidator.class);

    /**
     * Read afresh by getClient and buildKey on each call, so nothing derived from it is cached.
     */
    private final S3BackendSettingsDTO accessDetails;
    /**
     * Turns the stored secret access key into plain text; it is applied only in getClient, and
     * only when an access key id is present too.
     */
    private final Function<EncryptedValue, String> decrypt;
    /**
     * Parses and writes the ClusterId JSON of the assignment object.
     */
    private final ObjectMapper objectMapper;

    public S3AccessValidator(S3BackendSettingsDTO accessDetails,
                             Function<EncryptedValue, String> decrypt,
                             ObjectMapper objectMapper) {
        this.accessDetails = accessDetails;
        this.decrypt = decrypt;
        this.objectMapper = objectMapper;
    }

    /**
     * The checks stop at the first failure, in this order: bucket, write, read back, delete. The
     * BackendAccessException thrown inside is not an SdkException, so the outer catch lets it
     * through unchanged.
     */
    @Override
    public void testAccess() throws BackendAccessException {
        final String bucket = accessDetails.bucket();
        // The client is closed however the block is left, including by a thrown exception.
        try (S3Client s3 = getClient()) {
            try {
                s3.headBucket(request -> request.bucket(bucket));
            } catch (S3Exception e) {
                // A HEAD answer has no body, so the status code is all there is to tell.
                throw switch (e.statusCode()) {
                    case 404 -> new BackendAccessException(StringUtils.f("S3 bucket <%s> does not exist.", bucket), e);
                    case 401, 403 -> new BackendAccessException(StringUtils.f("Access to S3 bucket <%s> denied. Please verify the access key id and secret access key.", bucket), e);
                    default -> new BackendAccessException(StringUtils.f("Unable to access S3 bucket <%s>: %s", bucket, e.getMessage()), e);
                };
            }

            // The probe's name is unique to each call and begins with a dot.
            final String probeKey = buildKey(".accessibility-check-" + RandomStringUtils.insecure().nextAlphanumeric(10));
            // A fresh random value, so a matching read proves this call's write reached the bucket
            // rather than an older object.
            final String token = RandomStringUtils.insecure().nextAlphanumeric(10);
            try {
                s3.putObject(request -> request.bucket(bucket).key(probeKey), RequestBody.fromString(token, StandardCharsets.UTF_8));
            } catch (SdkException e) {
                throw new BackendAccessException(StringUtils.f("Unable to write to S3 bucket <%s> at <%s>: %s", bucket, probeKey, e.getMessage()), e);
            }
            try {
                // Decoded as UTF-8, the same charset the token was written with, so the comparison
                // is exact.
                final String read = s3.getObjectAsBytes(request -> request.bucket(bucket).key(probeKey)).asUtf8String();
                if (!token.equals(read)) {
                    throw new BackendAccessException(StringUtils.f("S3 bucket <%s> returned other content than written at <%s>.", bucket, probeKey));
                }
            } catch (SdkException e) {
                throw new BackendAccessException(StringUtils.f("Unable to read from S3 bucket <%s> at <%s>: %s", bucket, probeKey, e.getMessage()), e);
            } finally {
                // This runs after a successful read, a mismatch and a read failure alike, so the
                // probe is removed in each case. An exception thrown here replaces whichever
                // exception the read step had thrown.
                try {
                    s3.deleteObject(request -> request.bucket(bucket).key(probeKey));
                } catch (SdkException e) {
                    throw new BackendAccessException(StringUtils.f("Unable to delete from S3 bucket <%s> at <%s>: %s", bucket, probeKey, e.getMessage()), e);
                }
            }
        } catch (SdkException e) {
            // Building the client fails, e.g. without a region, or the bucket cannot be reached.
            throw new BackendAccessException(StringUtils.f("Unable to access S3 bucket <%s>: %s", bucket, e.getMessage()), e);
        }
    }

    /**
     * Builds a new client on every call. Without both static keys the SDK's default credentials
     * apply, without a region the SDK's default region.
     */
    private S3Client getClient() {
        final S3ClientBuilder builder = S3Client.builder();
        accessDetails.awsRegion().map(Region::of).ifPresent(builder::region);
        // Path style puts the bucket name in the URL path instead of the host name.
        accessDetails.endpointUri().ifPresent(endpointUri -> builder.endpointOverride(endpointUri).forcePathStyle(true));
        // A secret that is stored but not set counts as no secret, so both keys are then left to
        // the SDK defaults.
        final Optional<EncryptedValue> secret = accessDetails.awsSecretAccessKey().filter(EncryptedValue::isSet);
        if (accessDetails.awsAccessKeyId().isPresent() && secret.isPresent()) {
            builder.credentialsProvider(StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessDetails.awsAccessKeyId().get(), decrypt.apply(secret.get()))));
        }
        return builder.build();
    }

    /**
     * The output path is joined as it is, with one slash and no trimming.
     */
    private String buildKey(String name) {
        // Example: outputPath "data" gives the key "data/clusterid.json".
        return accessDetails.outputPath() + "/" + name;
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        final String key = buildKey(CLUSTER_ID_KEY);
        try (S3Client s3 = getClient()) {
            // The whole object is read into memory and parsed as a ClusterId.
            final byte[] content = s3.getObjectAsBytes(request -> request.bucket(accessDetails.bucket()).key(key)).asByteArray();
            return Optional.of(objectMapper.readValue(content, ClusterId.class));
        } catch (NoSuchKeyException e) {
            return Optional.empty();
        } catch (SdkException | IOException e) {
            // Any other S3 failure, or content that does not parse as a ClusterId, is reported
            // rather than read as unclaimed.
            throw new BackendAccessException("Unable to read cluster assignment from S3 (" + key + ").", e);
        }
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        final String key = buildKey(CLUSTER_ID_KEY);
        try (S3Client s3 = getClient()) {
            // The JSON is built before the upload, so a serialization failure uploads nothing.
            final String json = objectMapper.writeValueAsString(clusterId);
            // Overwrites any existing assignment object. Ownership checks are left to the callers.
            s3.putObject(request -> request.bucket(accessDetails.bucket()).key(key).contentType("application/json"),
                    RequestBody.fromString(json, StandardCharsets.UTF_8));
            return true;
        } catch (JsonProcessingException | SdkException e) {
            LOG.error("Unable to upload {} to S3 bucket <{}>.", key, accessDetails.bucket(), e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // The object is deleted only when it names this cluster.
        if (ownsClusterAssignment(clusterId)) {
            final String key = buildKey(CLUSTER_ID_KEY);
            try (S3Client s3 = getClient()) {
                s3.deleteObject(request -> request.bucket(accessDetails.bucket()).key(key));
            } catch (SdkException e) {
                throw new BackendAccessException("Unable to remove cluster assignment from S3 (" + key + ").", e);
            }
        }
    }
}
