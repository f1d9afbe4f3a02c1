/*
 * Holds one stored bundle as written to and read from MongoDB. The record stays immutable: changes
 * are made by copying it with toBuilder, adjusting fields and building a new record. The enabled,
 * cached and previous flags are independent booleans, and the queries in DBBundleService decide
 * which record counts as active, cached or previous. The compact constructor turns missing lists
 * into empty ones, so records built without them, or read from documents lacking them, are safe to
 * iterate.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored bundle: the identity and packs from its manifest, the GridFS id of its zip, and its
 * state: enabled (the active bundle), cached (the latest upload not yet enabled) or previous (the
 * one enabled before the active one).
 */
public record BundleRecord(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                           @JsonProperty("bundle_id") String bundleId,
                           @JsonProperty("version") String version,
                           @JsonProperty("title") String title,
                           @Nullable @JsonProperty("description") String description,
                           @JsonProperty("file_id") String fileId,
                           @JsonProperty("enabled") boolean enabled,
                           @JsonProperty("cached") boolean cached,
                           @JsonProperty("previous") boolean previous,
                           @JsonProperty("packs") List<ProcessingPackRecord> packs,
                           @JsonProperty("spotlight_packs") List<SpotlightPackRecord> spotlightPacks,
                           @JsonProperty("executed_index_updates") List<String> executedIndexUpdates) {
    /** Missing lists are empty. */
    public BundleRecord {
        // Builders that never set these lists pass null. Without these defaults,
        // indexUpdateAlreadyExecuted and the pack mapping in DBBundleService would fail on such
        // records.
        packs = packs == null ? List.of() : packs;
        spotlightPacks = spotlightPacks == null ? List.of() : spotlightPacks;
        executedIndexUpdates = executedIndexUpdates == null ? List.of() : executedIndexUpdates;
    }

    /** True when the index update file has already been applied for this bundle. */
    public boolean indexUpdateAlreadyExecuted(String updateFileName) {
        // The match is exact and case-sensitive on the file name as recorded by
        // DBBundleService.markIndexUpdateAsExecuted.
        return executedIndexUpdates.contains(updateFileName);
    }

    /**
     * A fresh builder starts with every flag false and every reference null. A null id makes
     * DBBundleService.save assign a new ObjectId.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is copied, and the lists are passed as the same list objects, so changing one
     * field (for example enabled) leaves everything else as it was.
     */
    public Builder toBuilder() {
        return new Builder()
                .id(id)
                .bundleId(bundleId)
                .version(version)
                .title(title)
                .description(description)
                .fileId(fileId)
                .enabled(enabled)
                .cached(cached)
                .previous(previous)
                .packs(packs)
                .spotlightPacks(spotlightPacks)
                .executedIndexUpdates(executedIndexUpdates);
    }

    /**
     * This builder is reachable only through builder and toBuilder. It does no validation; all
     * defaulting happens in the record's compact constructor on build.
     */
    public static final class Builder {
        private String id;
        private String bundleId;
        private String version;
        private String title;
        private String description;
        private String fileId;
        private boolean enabled;
        private boolean cached;
        private boolean previous;
        private List<ProcessingPackRecord> packs;
        private List<SpotlightPackRecord> spotlightPacks;
        private List<String> executedIndexUpdates;

        /**
         * The private constructor forces callers through builder or toBuilder.
         */
        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder bundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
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

        public Builder fileId(String fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder cached(boolean cached) {
            this.cached = cached;
            return this;
        }

        public Builder previous(boolean previous) {
            this.previous = previous;
            return this;
        }

        public Builder packs(List<ProcessingPackRecord> packs) {
            this.packs = packs;
            return this;
        }

        public Builder spotlightPacks(List<SpotlightPackRecord> spotlightPacks) {
            this.spotlightPacks = spotlightPacks;
            return this;
        }

        public Builder executedIndexUpdates(List<String> executedIndexUpdates) {
            this.executedIndexUpdates = executedIndexUpdates;
            return this;
        }

        public BundleRecord build() {
            // Arguments follow the record component order. Swapping two neighbouring String or
            // boolean arguments here would compile and silently mix fields.
            return new BundleRecord(id, bundleId, version, title, description, fileId, enabled, cached, previous, packs, spotlightPacks, executedIndexUpdates);
        }
    }
}
