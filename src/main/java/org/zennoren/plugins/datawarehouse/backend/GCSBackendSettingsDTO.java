/*
 * Settings for a backend in a Google Cloud Storage bucket, or in a compatible service reached
 * through a custom endpoint. build() stamps the type and discards unusable optional values before
 * the object exists. toIcebergProperties passes on only the optional values that are left, as
 * Iceberg GCS client properties. dataLakeLocation builds a gs URI from the bucket and the output
 * path.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValueService;

@JsonAutoDetect
@JsonDeserialize(builder = GCSBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class GCSBackendSettingsDTO extends DataLakeBackendSettingsDTO {

    public static final String TYPE_NAME = "gcs-1";

    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_ENDPOINT_URI = "endpoint_uri";
    public static final String FIELD_PROJECT_ID = "project_id";

    @Override
    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @Override
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    // Defines the endpoint URI for GCS.
    // Specify a valid URI only if you use a custom GCS-Compatible backend.
    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    // The GCP project ID used to access the bucket.
    @JsonProperty(FIELD_PROJECT_ID)
    public abstract Optional<String> projectId();

    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        // Only present optionals add entries, so with neither set the result is an empty immutable
        // map; dataDir and the value service are not used here.
        final ImmutableMap.Builder<String, String> propertiesMapBuilder = ImmutableMap.builder();
        endpointUri().ifPresent(uri -> propertiesMapBuilder.put("gcs.service.host", uri.toString()));
        projectId().ifPresent(projectId -> propertiesMapBuilder.put("gcs.project-id", projectId));

        return propertiesMapBuilder.build();
    }

    @Override
    public String dataLakeLocation() {
        return "gs://%s/%s".formatted(bucket(), outputPath());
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

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty(FIELD_PROJECT_ID)
        public abstract Builder projectId(@Nullable String projectId);

        public abstract GCSBackendSettingsDTO autoBuild();

        /**
         * These builder getters let build() inspect what the input set before autoBuild runs.
         */
        public abstract Optional<URI> endpointUri();
        public abstract Optional<String> projectId();

        public GCSBackendSettingsDTO build() {
            type(TYPE_NAME);
            // A URI with no scheme, such as one parsed from a bare host name like "storage", is
            // treated as unset, so the stored optional is empty and no gcs.service.host is
            // emitted.
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                endpointUri(null);
            }
            // Blank project ids, including whitespace-only ones, become empty, so no blank
            // gcs.project-id reaches Iceberg.
            if (projectId().isPresent() && StringUtils.isBlank(projectId().get())) {
                projectId(null);
            }
            return autoBuild();
        }

        @JsonCreator
        public static Builder create() {
            // No defaults: type is set in build(), and bucket and output_path must come from the
            // input, or autoBuild throws IllegalStateException.
            return new AutoValue_GCSBackendSettingsDTO.Builder();
        }
    }
}
