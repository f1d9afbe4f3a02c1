/*
 * Settings for a backend on the local file system, with type "fs-1". It adds no Iceberg
 * properties, so toIcebergProperties returns an empty map, and its location is the output path
 * made absolute. The builder fills usage_threshold with 70 when the input lacks it.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.nio.file.Path;
import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

@JsonAutoDetect
@JsonDeserialize(builder = FSBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class FSBackendSettingsDTO extends DataLakeBackendSettingsDTO {
    public static final String TYPE_NAME = "fs-1";
    private static final String FIELD_USAGE_THRESHOLD = "usage_threshold";
    private static final int DEFAULT_USAGE_THRESHOLD = 70;

    @Override
    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @Override
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_USAGE_THRESHOLD)
    public abstract int usageThreshold();

    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        return Map.of();
    }

    @Override
    public String dataLakeLocation() {
        // A relative path resolves against the process working directory, so "lake" run from
        // "/srv" gives "/srv/lake"; an absolute path stays absolute.
        return Path.of(outputPath()).toAbsolutePath().toString();
    }

    public static Builder builder() {
        return Builder.create();
    }
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_USAGE_THRESHOLD)
        public abstract Builder usageThreshold(int usageThreshold);

        public abstract FSBackendSettingsDTO autoBuild();

        public FSBackendSettingsDTO build() {
            // Overwrites whatever type the input carried, so every built instance reports
            // TYPE_NAME.
            type(TYPE_NAME);
            return autoBuild();
        }

        @JsonCreator
        public static Builder create() {
            // As the JsonCreator, this is where Jackson starts, so JSON without usage_threshold
            // yields 70; output_path has no default and autoBuild throws IllegalStateException
            // without it.
            return new AutoValue_FSBackendSettingsDTO.Builder()
                    .usageThreshold(DEFAULT_USAGE_THRESHOLD);
        }
    }
}
