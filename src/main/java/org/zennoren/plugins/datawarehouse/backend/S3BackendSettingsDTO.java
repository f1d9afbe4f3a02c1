/*
 * Settings for an S3 or S3-compatible backend. The builder normalises input: it stamps the type,
 * turns an empty region, access key id and role ARN into empty optionals, and drops an endpoint
 * URI that has no scheme. toIcebergProperties turns the stored fields into Iceberg S3 client
 * properties and decrypts the secret through the given EncryptedValueService. prepareForUpdate
 * merges an incoming secret with the stored one, so a client can change the settings without
 * resending the key.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

@JsonAutoDetect
@JsonDeserialize(builder = S3BackendSettingsDTO.Builder.class)
@AutoValue
public abstract class S3BackendSettingsDTO extends DataLakeBackendSettingsDTO {

    public static final String TYPE_NAME = "s3-1";

    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_AWS_REGION = "aws_region";
    public static final String FIELD_AWS_ACCESS_KEY_ID = "aws_access_key_id";
    public static final String FIELD_AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    public static final String FIELD_AWS_ASSUME_ROLE_ARN = "aws_assume_role_arn";
    public static final String FIELD_ENDPOINT_URI = "endpoint_uri";

    @Override
    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_AWS_REGION)
    public abstract Optional<String> awsRegion();

    // Defines the endpoint URI for S3.
    // Specify a valid URI only if you use a custom S3-Compatible backend.
    // Leave empty to use the default AWS S3 endpoint.
    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
    public abstract Optional<String> awsAccessKeyId();

    @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
    public abstract Optional<EncryptedValue> awsSecretAccessKey();

    @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
    public abstract Optional<String> awsAssumeRoleArn();

    @Override
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @Override
    public Map<String, String> toIcebergProperties(final EncryptedValueService encryptedValueService, String dataDir) {
        // These entries are always present; they are copied into a HashMap because Map.ofEntries
        // is immutable and optional entries are added below. With dataDir "data" the staging dir
        // is "data/data-warehouse/spool" (using the platform separator), and a host reporting 8
        // available processors gets "8" multipart threads.
        Map<String, String> icebergProperties = new HashMap<>(Map.ofEntries(
                Map.entry("http-client.type", "apache"),
                Map.entry("s3.staging-dir", Path.of(dataDir, "data-warehouse", "spool").toString()),
                Map.entry("s3.multipart.num-threads", String.valueOf(Runtime.getRuntime().availableProcessors()))
        ));

        // An absent region adds no client.region entry.
        if (awsRegion().isPresent()) {
            icebergProperties.put("client.region", awsRegion().get());
        }

        if (endpointUri().isPresent()) {
            icebergProperties.put("s3.endpoint", endpointUri().get().toString());
            // The endpoint doesn't follow the "virtual-hosted-style" format
            icebergProperties.put("s3.path-style-access", "true");
        }

        // Static credentials are emitted only as a pair: a key id alone, or a secret that is
        // absent or not set, adds neither entry.
        if (awsAccessKeyId().isPresent() && awsSecretAccessKey().map(EncryptedValue::isSet).orElse(false)) {
            icebergProperties.put("s3.access-key-id", awsAccessKeyId().get());
            // From here on, the returned map holds the secret in clear text.
            icebergProperties.put("s3.secret-access-key", encryptedValueService.decrypt(awsSecretAccessKey().get()));
        }

        return icebergProperties;
    }

    @Override
    public String dataLakeLocation() {
        return "s3://%s/%s".formatted(bucket(), outputPath());
    }

    @Override
    public DataLakeBackendSettingsDTO prepareForUpdate(DataLakeBackendSettingsDTO newConfig) {
        // Called on the stored settings with the incoming ones; any other settings type falls
        // through to the exception below.
        if (newConfig instanceof S3BackendSettingsDTO newS3Settings) {
            final Optional<EncryptedValue> secretAccessKey = newS3Settings.awsSecretAccessKey();
            if (secretAccessKey.isEmpty()) {
                // Secret key was cleared, which is a legitimate action.
                return newS3Settings;
            }

            final EncryptedValue encryptedValue = secretAccessKey.get();
            // A keep flag reuses the stored secret; if none was stored, orElse(null) leaves the
            // merged secret empty.
            if (encryptedValue.isKeepValue()) {
                return newS3Settings.toBuilder()
                        .awsSecretAccessKey(awsSecretAccessKey().orElse(null))
                        .build();
            } else if (encryptedValue.isDeleteValue()) {
                // A delete flag stores an unset value rather than an empty optional, which matches
                // the builder's default.
                return newS3Settings.toBuilder()
                        .awsSecretAccessKey(EncryptedValue.createUnset())
                        .build();
            }

            // Secret key was updated, which is a legitimate action.
            return newS3Settings;
        }

        throw new IllegalArgumentException("Trying to update S3 Data Lake backend settings with the wrong type");
    }

    public static Builder builder() {
        return Builder.create();
    }
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_AWS_REGION)
        public abstract Builder awsRegion(@Nullable String awsRegion);

        @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
        public abstract Builder awsAccessKeyId(@Nullable String awsAccessKeyId);

        @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
        public abstract Builder awsSecretAccessKey(@Nullable EncryptedValue awsSecretAccessKey);

        @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
        public abstract Builder awsAssumeRoleArn(@Nullable String awsAssumeRoleArn);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        public abstract S3BackendSettingsDTO autoBuild();

        public abstract Optional<String> awsRegion();
        public abstract Optional<String> awsAccessKeyId();
        public abstract Optional<String> awsAssumeRoleArn();
        public abstract Optional<URI> endpointUri();

        public S3BackendSettingsDTO build() {
            type(TYPE_NAME);
            // Strings.emptyToNull maps "" to null, which the nullable setter stores as an empty
            // optional; whitespace-only strings such as " " are kept, unlike the GCS project id.
            awsRegion(Strings.emptyToNull(awsRegion().orElse(null)));
            awsAccessKeyId(Strings.emptyToNull(awsAccessKeyId().orElse(null)));
            awsAssumeRoleArn(Strings.emptyToNull(awsAssumeRoleArn().orElse(null)));
            // A URI with no scheme, such as one parsed from a bare host name, is treated as unset,
            // so no s3.endpoint or path-style entry is emitted.
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                endpointUri(null);
            }
            return autoBuild();
        }

        @JsonCreator
        public static Builder create() {
            // The secret defaults to an unset EncryptedValue rather than empty, so JSON without
            // aws_secret_access_key still yields a present optional, and toIcebergProperties
            // decides through isSet whether to use it.
            return new AutoValue_S3BackendSettingsDTO.Builder()
                    .awsSecretAccessKey(EncryptedValue.createUnset());
        }
    }
}
