/*
 * Maps the bundle's JSON manifest to Java objects through Jackson, with snake_case property names
 * on every field. Jackson builds the top level and each index through their static create methods,
 * and builds packs, spotlight packs and streams through their record constructors. Missing lists
 * are replaced with empty ones, so most callers can iterate without null checks. The spotlight
 * pack list and the nullable text fields are the exceptions. Pack versions are parsed as semantic
 * versions by SemverDeserializer and written back with toString. findIndices and findStreams look
 * up the definitions a pack names in its required_indices or required_streams.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The bundle's JSON manifest: the bundle itself, its processing and spotlight packs, the index
 * sets and streams the processing packs need.
 */
@AutoValue
public abstract class BundleMetadata {
    /**
     * This value is required. create passes it straight to the AutoValue builder, whose setter for
     * a non-nullable property rejects null, so a manifest without "bundle" fails to load.
     */
    @JsonProperty("bundle")
    public abstract Bundle bundle();

    /**
     * Unlike indices and streams, this list is not defaulted. It stays null when the manifest has
     * no "spotlight_packs", so callers must check it before use.
     */
    @JsonProperty("spotlight_packs")
    @Nullable
    public abstract List<SpotlightPack> spotlightPacks();

    /**
     * This list is required in the same way as bundle: a null here is rejected by the builder and
     * is not turned into an empty list.
     */
    @JsonProperty("packs")
    public abstract List<Pack> packs();

    /**
     * This list is never null once built through create, which replaces a missing "indices" with
     * an empty list.
     */
    @JsonProperty("indices")
    public abstract List<Index> indices();

    /**
     * This list is empty rather than null when "streams" is missing, which is what containsStreams
     * relies on.
     */
    @JsonProperty("streams")
    public abstract List<Stream> streams();

    /** True when the manifest defines streams, so packs name streams rather than indices. */
    public boolean containsStreams() {
        // A manifest that defines both lists counts as stream-based. A manifest with only indices,
        // such as [{"id":"a"}] and no streams, returns false.
        return !streams().isEmpty();
    }

    /** The indices whose ids are given, in manifest order. */
    public List<Index> findIndices(Collection<String> ids) {
        // The result follows manifest order, not the order of ids. With indices a, b, c and ids
        // {c, a}, the result is [a, c]. Ids with no matching index are dropped silently, and an id
        // repeated in the manifest yields every matching entry.
        return indices().stream().filter(index -> ids.contains(index.id())).toList();
    }

    /** The streams whose ids are given, in manifest order. */
    public List<Stream> findStreams(Collection<String> ids) {
        // This uses the same rule as findIndices: manifest order is kept and unknown ids are
        // skipped.
        return streams().stream().filter(stream -> ids.contains(stream.id())).toList();
    }

    /**
     * A metadata object built here skips the null-to-empty defaults that create applies, so any
     * list set to null stays null.
     */
    public static Builder builder() {
        return new AutoValue_BundleMetadata.Builder();
    }

    /** Reads a manifest; missing index and stream lists are empty. */
    @JsonCreator
    public static BundleMetadata create(@JsonProperty("bundle") Bundle bundle,
                                        @JsonProperty("spotlight_packs") @Nullable List<SpotlightPack> spotlightPacks,
                                        @JsonProperty("packs") List<Pack> packs,
                                        @JsonProperty("indices") @Nullable List<Index> indices,
                                        @JsonProperty("streams") @Nullable List<Stream> streams) {
        // Indices and streams get empty lists here so that containsStreams, findIndices and
        // findStreams never see null. spotlightPacks is passed through as given.
        return builder()
                .bundle(bundle)
                .spotlightPacks(spotlightPacks)
                .packs(packs)
                .indices(indices == null ? List.of() : indices)
                .streams(streams == null ? List.of() : streams)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder bundle(Bundle bundle);

        public abstract Builder spotlightPacks(List<SpotlightPack> spotlightPacks);

        public abstract Builder packs(List<Pack> packs);

        public abstract Builder indices(List<Index> indices);

        public abstract Builder streams(List<Stream> streams);

        public abstract BundleMetadata build();
    }

    /** The bundle's identity. */
    public record Bundle(@JsonProperty("id") String id,
                         @JsonProperty("version") String version,
                         @JsonProperty("title") String title,
                         @JsonProperty("description") @Nullable String description) {
    }

    /** A processing pack: the indices or streams it needs and the packs it requires. */
    public record Pack(@JsonProperty("id") String id,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("is_core") boolean isCore,
                       @JsonProperty("required_indices") List<String> requiredIndices,
                       @JsonProperty("required_streams") List<String> requiredStreams,
                       @JsonProperty("version_requirements") List<String> versionRequirements,
                       @JsonProperty("tags") List<String> tags,
                       @JsonProperty("requirements") List<String> requirements,
                       @JsonProperty("version") @JsonSerialize(using = ToStringSerializer.class) @JsonDeserialize(using = SemverDeserializer.class) Version version,
                       @JsonProperty("release_notes") @Nullable String releaseNotes,
                       @JsonProperty("category") @Nullable String category,
                       @JsonProperty("input_types") List<String> inputTypes,
                       @JsonProperty("license_types") List<String> licenseTypes,
                       @JsonProperty("included_in_bundle") Boolean includedInBundle) {
        /** Missing lists are empty; a pack is included in the bundle unless it says otherwise. */
        public Pack {
            // A missing description becomes "", so this field is never null after construction,
            // even though it is not marked @Nullable.
            description = description == null ? "" : description;
            // Both lists default to empty. Which one a pack uses depends on whether the manifest
            // defines streams (see containsStreams).
            requiredIndices = requiredIndices == null ? List.of() : requiredIndices;
            requiredStreams = requiredStreams == null ? List.of() : requiredStreams;
            versionRequirements = versionRequirements == null ? List.of() : versionRequirements;
            tags = tags == null ? List.of() : tags;
            requirements = requirements == null ? List.of() : requirements;
            inputTypes = inputTypes == null ? List.of() : inputTypes;
            licenseTypes = licenseTypes == null ? List.of() : licenseTypes;
            // A missing value counts as included: null gives true, true gives true, and only an
            // explicit false gives false. After this line the boxed field is never null.
            includedInBundle = includedInBundle == null || includedInBundle;
        }
    }

    /** A spotlight pack: a content pack kept in the bundle at {@code path}. */
    public record SpotlightPack(@JsonProperty("id") String id,
                                @JsonProperty("title") String title,
                                @JsonProperty("description") String description,
                                @JsonProperty("path") String path,
                                @JsonProperty("is_core") boolean isCore,
                                @JsonProperty("requirements") List<String> requirements,
                                @JsonProperty("version_requirements") List<String> versionRequirements,
                                @JsonProperty("tags") List<String> tags,
                                @JsonProperty("version") @JsonSerialize(using = ToStringSerializer.class) @JsonDeserialize(using = SemverDeserializer.class) Version version,
                                @JsonProperty("release_notes") @Nullable String releaseNotes,
                                @JsonProperty("category") @Nullable String category,
                                @JsonProperty("input_types") List<String> inputTypes,
                                @JsonProperty("license_types") List<String> licenseTypes,
                                @JsonProperty("included_in_bundle") Boolean includedInBundle) {
        /** Missing lists are empty; a pack is included in the bundle unless it says otherwise. */
        public SpotlightPack {
            // These are the same defaults as Pack, minus the required index and stream lists,
            // which spotlight packs do not have.
            description = description == null ? "" : description;
            requirements = requirements == null ? List.of() : requirements;
            versionRequirements = versionRequirements == null ? List.of() : versionRequirements;
            tags = tags == null ? List.of() : tags;
            inputTypes = inputTypes == null ? List.of() : inputTypes;
            licenseTypes = licenseTypes == null ? List.of() : licenseTypes;
            // Here too, only an explicit false in "included_in_bundle" excludes the pack; null and
            // true both give true.
            includedInBundle = includedInBundle == null || includedInBundle;
        }
    }

    /** An index set a processing pack needs, with its template and update files and its stream. */
    @AutoValue
    public abstract static class Index {
        /**
         * id, the index set title, description, prefix and template file are required. The builder
         * rejects null for them, so an index entry missing any of these fails to load.
         */
        public abstract String id();

        public abstract String indexSetTitle();

        public abstract String indexSetDescription();

        public abstract String indexSetPrefix();

        public abstract String indexSetTemplateFile();

        /**
         * The file names the index update to run. BundleRecord keeps the names already applied in
         * executed_index_updates, so the same file is run only once per stored bundle.
         */
        @Nullable
        public abstract String indexUpdateFile();

        @Nullable
        public abstract String streamTitle();

        @Nullable
        public abstract String streamDescription();

        /**
         * This stays null when absent. Index.create does not default it to an empty list as the
         * top-level lists are.
         */
        @Nullable
        public abstract List<String> streamCategories();

        public static Builder builder() {
            return new AutoValue_BundleMetadata_Index.Builder();
        }

        /**
         * Every value, including nulls for the optional fields, is passed through unchanged; no
         * defaults are applied.
         */
        @JsonCreator
        public static Index create(@JsonProperty("id") String id,
                                   @JsonProperty("index_set_title") String indexSetTitle,
                                   @JsonProperty("index_set_description") String indexSetDescription,
                                   @JsonProperty("index_set_prefix") String indexSetPrefix,
                                   @JsonProperty("index_set_template_file") String indexSetTemplateFile,
                                   @JsonProperty("index_update_file") @Nullable String indexUpdateFile,
                                   @JsonProperty("stream_title") @Nullable String streamTitle,
                                   @JsonProperty("stream_description") @Nullable String streamDescription,
                                   @JsonProperty("stream_categories") @Nullable List<String> streamCategories) {
            return builder()
                    .id(id)
                    .indexSetTitle(indexSetTitle)
                    .indexSetDescription(indexSetDescription)
                    .indexSetPrefix(indexSetPrefix)
                    .indexSetTemplateFile(indexSetTemplateFile)
                    .indexUpdateFile(indexUpdateFile)
                    .streamTitle(streamTitle)
                    .streamDescription(streamDescription)
                    .streamCategories(streamCategories)
                    .build();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder id(String id);

            public abstract Builder indexSetTitle(String indexSetTitle);

            public abstract Builder indexSetDescription(String indexSetDescription);

            public abstract Builder indexSetPrefix(String indexSetPrefix);

            public abstract Builder indexSetTemplateFile(String indexSetTemplateFile);

            public abstract Builder indexUpdateFile(String indexUpdateFile);

            public abstract Builder streamTitle(String streamTitle);

            public abstract Builder streamDescription(String streamDescription);

            public abstract Builder streamCategories(List<String> streamCategories);

            public abstract Index build();
        }
    }

    /** A stream a processing pack needs, routed to the index set with id {@code index_set}. */
    public record Stream(@JsonProperty("id") String id,
                         @JsonProperty("title") String title,
                         @JsonProperty("description") @Nullable String description,
                         @JsonProperty("categories") @Nullable List<String> categories,
                         @JsonProperty("index_set") String indexSet) {
        /**
         * This builder does no validation, and Stream has no compact constructor. Any field left
         * unset is null in the built record.
         */
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String id;
            private String title;
            private String description;
            private List<String> categories;
            private String indexSet;

            public Builder id(String id) {
                this.id = id;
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

            public Builder categories(List<String> categories) {
                this.categories = categories;
                return this;
            }

            public Builder indexSet(String indexSet) {
                this.indexSet = indexSet;
                return this;
            }

            /**
             * Fields are passed in record component order: id, title, description, categories,
             * indexSet.
             */
            public Stream build() {
                return new Stream(id, title, description, categories, indexSet);
            }
        }
    }

    /** Reads a semantic version such as "1.2.0" from its text. */
    public static final class SemverDeserializer extends StdDeserializer<Version> {
        /**
         * The type is registered with StdDeserializer so that Jackson error messages name Version
         * as the target.
         */
        public SemverDeserializer() {
            super(Version.class);
        }

        @Override
        public Version deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // getValueAsString returns the text of a string token and null for objects or arrays,
            // which leads to the unexpected-token branch below.
            final String text = parser.getValueAsString();
            if (text == null) {
                // By default the context throws a mismatched-input error here. A registered
                // problem handler may supply a value instead.
                return (Version) context.handleUnexpectedToken(Version.class, parser);
            }
            try {
                // Surrounding whitespace is trimmed, so " 1.2.0 " parses the same as "1.2.0".
                return Version.parse(text.trim());
            } catch (RuntimeException e) {
                // Parse failures from the semver library are rethrown through the context as an
                // invalid-format error that carries the library's message.
                return (Version) context.handleWeirdStringValue(Version.class, text, "not a semantic version: %s", e.getMessage());
            }
        }
    }
}
