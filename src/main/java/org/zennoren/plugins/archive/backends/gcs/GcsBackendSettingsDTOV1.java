/*
 * Abstract settings for the GCS archive backend, tagged with TYPE_NAME and mapped to JSON under
 * the FIELD_* names. Values are built through Builder: builder() presets the default spool
 * directory, and Jackson deserializes through the concrete builder named in @JsonDeserialize. Its
 * build() step sets the type, drops unusable optional values and then calls autoBuild, which
 * checks the required fields.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_GcsBackendSettingsDTOV1.Builder.class)
@AutoValue
public abstract class GcsBackendSettingsDTOV1 extends ArchiveBackendSettingsDTO {
    public static final String TYPE_NAME = "gcs-1";

    public final static String FIELD_BUCKET = "bucket";
    public final static String FIELD_PROJECT_ID = "project_id";
    public final static String FIELD_ENDPOINT_URI = "endpoint_uri";
    public final static String FIELD_OUTPUT_PATH = "output_path";
    public final static String FIELD_SPOOL_DIRECTORY = "spool_directory";
    public final static String DEFAULT_SPOOL_DIR = "/tmp/graylog-archive-spool";

    /**
     * GCS bucket name
     */
    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_PROJECT_ID)
    public abstract Optional<String> projectId();

    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_OUTPUT_PATH)
    @Override
    public abstract String outputPath();

    @JsonProperty(FIELD_SPOOL_DIRECTORY)
    public abstract  String spoolDirectory();

    @Override
    @JsonProperty(value = "type")
    public abstract String type();

    /**
     * Only this factory presets the spool directory; a builder created directly starts without
     * one, and autoBuild then fails unless one is set.
     */
    public static Builder builder() {
        return new AutoValue_GcsBackendSettingsDTOV1.Builder()
                .spoolDirectory(DEFAULT_SPOOL_DIR);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_PROJECT_ID)
        public abstract Builder projectId(@Nullable String projectId);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_SPOOL_DIRECTORY)
        public abstract Builder spoolDirectory(String spoolDirectory);

        public abstract Optional<URI> endpointUri();
        public abstract Optional<String> projectId();

        public abstract GcsBackendSettingsDTOV1 autoBuild();

        public GcsBackendSettingsDTOV1 build() {
            // The type is overwritten on every build, so any incoming type value ends up as
            // TYPE_NAME.
            type(TYPE_NAME);
            // Drop endpoint URIs without a scheme and blank project ids
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                // Passing null stores Optional.empty(), so a relative URI, whose scheme is null,
                // is silently dropped rather than rejected.
                endpointUri(null);
            }
            // A project id made only of whitespace, such as "   ", counts as blank and is cleared
            // to an empty Optional in the same way.
            if (projectId().isPresent() && StringUtils.isBlank(projectId().get()))
                projectId(null);
            return autoBuild();
        }
    }
}
