/*
 * Holds one processing pack of a stored bundle as an immutable record whose components map to
 * snake_case JSON properties through Jackson. The version is written out as its text by
 * ToStringSerializer and read back by BundleMetadata.SemverDeserializer. The compact constructor
 * swaps any null list for an empty one, so JSON that omits a list and a Builder that never sets it
 * both yield an empty list rather than null. Instances are made directly, through builder(), or
 * through toBuilder(), which copies every component into a new Builder so a caller can change a
 * few fields and call build().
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
 * A processing pack of a stored bundle and whether it is enabled.
 */
public record ProcessingPackRecord(@JsonProperty("pack_id") String packId,
                                   @JsonProperty("title") String title,
                                   @JsonProperty("description") String description,
                                   @JsonProperty("is_core") boolean isCore,
                                   @JsonProperty("enabled") boolean enabled,
                                   @JsonProperty("required_indices") List<String> requiredIndices,
                                   @JsonProperty("required_streams") List<String> requiredStreams,
                                   @JsonProperty("version_requirements") List<String> versionRequirements,
                                   @JsonProperty("tags") List<String> tags,
                                   @JsonProperty("required_packs") List<String> requiredPacks,
                                   @JsonSerialize(using = ToStringSerializer.class) @JsonDeserialize(using = BundleMetadata.SemverDeserializer.class) @JsonProperty("version") Version version,
                                   @Nullable @JsonProperty("release_notes") String releaseNotes,
                                   @Nullable @JsonProperty("category") String category,
                                   @JsonProperty("input_types") List<String> inputTypes,
                                   @JsonProperty("license_types") List<String> licenseTypes,
                                   @JsonProperty("included_in_bundle") boolean includedInBundle) {
    /** Missing lists are empty. */
    public ProcessingPackRecord {
        // Each of the seven list components is replaced by an empty immutable List.of() only when
        // it is null. A non-null list is stored as the very object passed in, not copied, so a
        // caller that keeps and changes that list also changes what this record returns. The
        // nullable strings and the version get no such default and may stay null.
        requiredIndices = requiredIndices == null ? List.of() : requiredIndices;
        requiredStreams = requiredStreams == null ? List.of() : requiredStreams;
        versionRequirements = versionRequirements == null ? List.of() : versionRequirements;
        tags = tags == null ? List.of() : tags;
        requiredPacks = requiredPacks == null ? List.of() : requiredPacks;
        inputTypes = inputTypes == null ? List.of() : inputTypes;
        licenseTypes = licenseTypes == null ? List.of() : licenseTypes;
    }

    // Starts from an empty Builder, with all references null and all flags false until set.
    public static Builder builder() {
        return new Builder();
    }

    // Copies all sixteen components, so pack.toBuilder().enabled(false).build() gives a record
    // equal to pack except for enabled. The lists are passed by reference and are shared between
    // the old and the new record.
    public Builder toBuilder() {
        return new Builder()
                .packId(packId)
                .title(title)
                .description(description)
                .isCore(isCore)
                .enabled(enabled)
                .requiredIndices(requiredIndices)
                .requiredStreams(requiredStreams)
                .versionRequirements(versionRequirements)
                .tags(tags)
                .requiredPacks(requiredPacks)
                .version(version)
                .releaseNotes(releaseNotes)
                .category(category)
                .inputTypes(inputTypes)
                .licenseTypes(licenseTypes)
                .includedInBundle(includedInBundle);
    }

    // Mutable holder for the record's components; it checks nothing itself, so the null-list
    // defaults take effect only when build() runs the record's constructor.
    public static final class Builder {
        private String packId;
        private String title;
        private String description;
        private boolean isCore;
        private boolean enabled;
        private List<String> requiredIndices;
        private List<String> requiredStreams;
        private List<String> versionRequirements;
        private List<String> tags;
        private List<String> requiredPacks;
        private Version version;
        private String releaseNotes;
        private String category;
        private List<String> inputTypes;
        private List<String> licenseTypes;
        private boolean includedInBundle;

        /**
         * Private, so a Builder comes only from builder() or toBuilder().
         */
        private Builder() {
        }

        /**
         * Each setter overwrites the held value and returns this so calls can be chained; setting
         * a field twice keeps the last value.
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
         * A null passed here is accepted and becomes an empty list in build().
         */
        public Builder requiredIndices(List<String> requiredIndices) {
            this.requiredIndices = requiredIndices;
            return this;
        }

        public Builder requiredStreams(List<String> requiredStreams) {
            this.requiredStreams = requiredStreams;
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

        public Builder requiredPacks(List<String> requiredPacks) {
            this.requiredPacks = requiredPacks;
            return this;
        }

        /**
         * Stored as is; a null version stays null in the built record, since the constructor
         * defaults only the lists.
         */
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
         * Passes the held values to the canonical constructor in component order, so unset lists
         * come out empty while unset strings and the version stay null. The Builder stays usable,
         * and each call makes a new record from the current values.
         */
        public ProcessingPackRecord build() {
            return new ProcessingPackRecord(packId, title, description, isCore, enabled, requiredIndices, requiredStreams, versionRequirements, tags, requiredPacks, version, releaseNotes, category, inputTypes, licenseTypes, includedInBundle);
        }
    }
}
