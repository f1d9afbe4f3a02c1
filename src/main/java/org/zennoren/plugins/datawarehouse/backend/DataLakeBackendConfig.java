/*
 * Holds one stored data-lake backend record as an immutable AutoValue object that Jackson builds
 * through the Builder and that is kept as a Mongo entity, with id mapped to the ObjectId key. The
 * settings field carries the storage-specific part, and its type property picks the subclass. On
 * update, prepareForUpdate is called on the currently stored config with the incoming one, so the
 * settings subclass can carry over values the client did not resend.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@JsonDeserialize(builder = DataLakeBackendConfig.Builder.class)
@AutoValue
public abstract class DataLakeBackendConfig implements MongoEntity {
    private static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_SETTINGS = "settings";

    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @NotBlank
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_SETTINGS)
    public abstract DataLakeBackendSettingsDTO settings();

    public static Builder builder() {
        return Builder.create();
    }
    public abstract Builder toBuilder();

    /**
     * Keeps the id, title and description of newConfig and replaces only its settings with the
     * stored settings' merge result; for S3 settings, incoming settings of another type make that
     * merge throw IllegalArgumentException.
     */
    public DataLakeBackendConfig prepareForUpdate(DataLakeBackendConfig newConfig) {
        final DataLakeBackendSettingsDTO updatedSettings = settings().prepareForUpdate(newConfig.settings());
        return newConfig.toBuilder().settings(updatedSettings).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Starting description at an empty string lets JSON without a description still build,
            // while title and settings have no default, so build throws IllegalStateException when
            // either is missing.
            return new $AutoValue_DataLakeBackendConfig.Builder()
                   .description("");
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_SETTINGS)
        public abstract Builder settings(DataLakeBackendSettingsDTO settings);

        public abstract DataLakeBackendConfig build();
    }
}
