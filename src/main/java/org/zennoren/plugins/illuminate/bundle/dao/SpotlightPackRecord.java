/*
 * Holds one spotlight pack of a stored bundle as an immutable record mapped to snake_case JSON
 * properties by Jackson. Beyond the fields it shares with processing packs, it carries the pack's
 * path, the processing packs it requires and the nullable id of the content pack installed for it.
 * The version is written out as its text by ToStringSerializer and parsed by
 * BundleMetadata.SemverDeserializer. The compact constructor turns null lists into empty ones, and
 * toBuilder() copies a record into a Builder so single fields can be changed before build() makes
 * a new record.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;

/**
 * A spotlight pack of a stored bundle, whether it is enabled, and the id of the content pack
 * installed for it.
 */
public record SpotlightPackRecord(@JsonProperty("pack_id") String packId,
                                  @JsonProperty("title") String title,
                                  @JsonProperty("description") String description,
                                  @JsonProperty("is_core") boolean isCore,
                                  @JsonProperty("enabled") boolean enabled,
                                  @JsonProperty("pack_path") String packPath,
                                  @JsonProperty("required_processing_packs") List<String> requiredProcessingPacks,
                                  @JsonProperty("version_requirements") List<String> versionRequirements,
                                  @JsonProperty("tags") List<String> tags,
                                  @JsonSerialize(using = ToStringSerializer.class) @JsonDeserialize(using = BundleMetadata.SemverDeserializer.class) @JsonProperty("version") Version version,
                                  @Nullable @JsonProperty("release_notes") String releaseNotes,
                                  @Nullable @JsonProperty("category") String category,
                                  @JsonProperty("input_types") List<String> inputTypes,
                                  @JsonProperty("license_types") List<String> licenseTypes,
                                  @JsonProperty("included_in_bundle") boolean includedInBundle,
                                  @Nullable @JsonProperty("content_pack_id") String contentPackId) {
    /** Missing lists are empty. */
    public SpotlightPackRecord {
        // Only the five list components are defaulted: a null list becomes the immutable
        // List.of(), and a non-null one is kept by reference without copying. packPath,
        // contentPackId, releaseNotes, category and version can stay null.
        requiredProcessingPacks = requiredProcessingPacks == null ? List.of() : requiredProcessingPacks;
        versionRequirements = versionRequirements == null ? List.of() : versionRequirements;
        tags = tags == null ? List.of() : tags;
        inputTypes = inputTypes == null ? List.of() : inputTypes;
        licenseTypes = licenseTypes == null ? List.of() : licenseTypes;
    }

    /**
     * The new Builder holds nulls and false flags until its setters run.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * All sixteen components go into the Builder, so record.toBuilder().contentPackId("x").build()
     * yields a record equal to record except for contentPackId. The lists are shared, not copied,
     * between both records.
     */
    public Builder toBuilder() {
        return new Builder()
                .packId(packId)
                .title(title)
                .description(description)
                .isCore(isCore)
                .enabled(enabled)
                .packPath(packPath)
                .requiredProcessingPacks(requiredProcessingPacks)
                .versionRequirements(versionRequirements)
                .tags(tags)
                .version(version)
                .releaseNotes(releaseNotes)
                .category(category)
                .inputTypes(inputTypes)
                .licenseTypes(licenseTypes)
                .includedInBundle(includedInBundle)
                .contentPackId(contentPackId);
    }

    /**
     * Mutable holder of the components that checks nothing itself; its values meet the record's
     * null-list defaults only when build() runs.
     */
    public static final class Builder {
        private String packId;
        private String title;
        private String description;
        private boolean isCore;
        private boolean enabled;
        private String packPath;
        private List<String> requiredProcessingPacks;
        private List<String> versionRequirements;
        private List<String> tags;
        private Version version;
        private String releaseNotes;
        private String category;
        private List<String> inputTypes;
        private List<String> licenseTypes;
        private boolean includedInBundle;
        private String contentPackId;

        /**
         * Private, so Builders come only from builder() and toBuilder().
         */
        private Builder() {
        }

        /**
         * Setters replace the held value and return this for chaining; when a field is set twice,
         * the last call wins.
         */
        public Builder packId(String packId) {
            this.packId = packId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder isCore(boolean isCore) {
            this.isCore = isCore;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * A null path is kept and ends up null in the record.
         */
        public Builder packPath(String packPath) {
            this.packPath = packPath;
            return this;
        }

        /**
         * A null list passed here turns into an empty list when build() runs.
         */
        public Builder requiredProcessingPacks(List<String> requiredProcessingPacks) {
            this.requiredProcessingPacks = requiredProcessingPacks;
            return this;
        }

        public Builder versionRequirements(List<String> versionRequirements) {
            this.versionRequirements = versionRequirements;
            return this;
        }

        public Builder tags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder version(Version version) {
            this.version = version;
            return this;
        }

        public Builder releaseNotes(String releaseNotes) {
            this.releaseNotes = releaseNotes;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder inputTypes(List<String> inputTypes) {
            this.inputTypes = inputTypes;
            return this;
        }

        public Builder licenseTypes(List<String> licenseTypes) {
            this.licenseTypes = licenseTypes;
            return this;
        }

        public Builder includedInBundle(boolean includedInBundle) {
            this.includedInBundle = includedInBundle;
            return this;
        }

        /**
         * Passing null clears an id copied in by toBuilder(), since the record accepts a null
         * content pack id.
         */
        public Builder contentPackId(String contentPackId) {
            this.contentPackId = contentPackId;
            return this;
        }

        /**
         * Calls the canonical constructor with the held values in component order, so the built
         * record gets empty lists where none were set. Each call builds a fresh record from the
         * current values.
         */
        public SpotlightPackRecord build() {
            return new SpotlightPackRecord(packId, title, description, isCore, enabled, packPath, requiredProcessingPacks, versionRequirements, tags, version, releaseNotes, category, inputTypes, licenseTypes, includedInBundle, contentPackId);
        }
    }
}
