/*
 * Holds one pack as shown in listings, built field by field through the Builder. The Builder
 * defaults every list to empty and copies given collections into unmodifiable lists, so built
 * records never hold null lists. The comparator gives listings a stable order: lowercase title
 * first, then pack id, with null read as the empty string.
 */
package org.zennoren.plugins.illuminate.rest;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A processing or spotlight pack as listed to the user, with its state against the active and the latest bundle.
 */
public record PackRecord(String type,
                         String packId,
                         String title,
                         String description,
                         boolean enabled,
                         boolean isCore,
                         List<String> requirements,
                         List<String> versionRequirements,
                         List<String> tags,
                         String version,
                         boolean isCompatible,
                         String releaseNotes,
                         boolean updateAvailable,
                         boolean isNew,
                         String category,
                         List<String> inputTypes,
                         List<String> licenseTypes,
                         boolean includedInBundle) {

    /** Orders packs by title, ignoring case, then by pack id. */
    public static Comparator<PackRecord> comparator() {
        // A null title sorts as "" and so comes first: titles "beta", "Alpha" and null order as
        // null, "Alpha", "beta". Equal titles such as "DNS" and "dns" fall back to the pack id.
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale.
        return Comparator.comparing((PackRecord p) -> p.title() == null ? "" : p.title().toLowerCase(Locale.ENGLISH))
                .thenComparing(p -> p.packId() == null ? "" : p.packId());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields left unset keep Java defaults, so strings are null and flags are false, while the
     * five list fields start as empty lists.
     */
    public static class Builder {
        private String type;
        private String packId;
        private String title;
        private String description;
        private boolean enabled;
        private boolean isCore;
        private List<String> requirements = List.of();
        private List<String> versionRequirements = List.of();
        private List<String> tags = List.of();
        private String version;
        private boolean isCompatible;
        private String releaseNotes;
        private boolean updateAvailable;
        private boolean isNew;
        private String category;
        private List<String> inputTypes = List.of();
        private List<String> licenseTypes = List.of();
        private boolean includedInBundle;

        /**
         * List.copyOf makes an unmodifiable snapshot, so later changes to the caller's collection
         * do not reach the record. It throws NullPointerException if any element is null.
         */
        private static List<String> copy(Collection<String> values) {
            return values == null ? List.of() : List.copyOf(values);
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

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

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder isCore(boolean isCore) {
            this.isCore = isCore;
            return this;
        }

        /**
         * Passing null resets the field to an empty list rather than storing null; the same holds
         * for every list setter.
         */
        public Builder requirements(Collection<String> requirements) {
            this.requirements = copy(requirements);
            return this;
        }

        public Builder versionRequirements(Collection<String> versionRequirements) {
            this.versionRequirements = copy(versionRequirements);
            return this;
        }

        public Builder tags(Collection<String> tags) {
            this.tags = copy(tags);
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder isCompatible(boolean isCompatible) {
            this.isCompatible = isCompatible;
            return this;
        }

        public Builder releaseNotes(String releaseNotes) {
            this.releaseNotes = releaseNotes;
            return this;
        }

        public Builder updateAvailable(boolean updateAvailable) {
            this.updateAvailable = updateAvailable;
            return this;
        }

        public Builder isNew(boolean isNew) {
            this.isNew = isNew;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder inputTypes(Collection<String> inputTypes) {
            this.inputTypes = copy(inputTypes);
            return this;
        }

        public Builder licenseTypes(Collection<String> licenseTypes) {
            this.licenseTypes = copy(licenseTypes);
            return this;
        }

        public Builder includedInBundle(boolean includedInBundle) {
            this.includedInBundle = includedInBundle;
            return this;
        }

        /**
         * Arguments follow the record's component order, so a new component needs both a builder
         * field and a slot here.
         */
        public PackRecord build() {
            return new PackRecord(type, packId, title, description, enabled, isCore, requirements, versionRequirements,
                    tags, version, isCompatible, releaseNotes, updateAvailable, isNew, category, inputTypes, licenseTypes,
                    includedInBundle);
        }
    }
}
