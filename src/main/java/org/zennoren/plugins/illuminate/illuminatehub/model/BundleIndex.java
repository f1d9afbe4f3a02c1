/*
 * Holds the hub's bundle entries as an unmodifiable list that is never null, with a small builder.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import java.util.List;

/**
 * The hub's list of bundles.
 */
public record BundleIndex(List<BundleIndexEntry> bundles) {
    public BundleIndex {
        // List.copyOf detaches the record from the caller's list and throws NullPointerException
        // for a null entry.
        bundles = bundles == null ? List.of() : List.copyOf(bundles);
    }

    public static class Builder {
        /**
         * Starting from List.of() means build() without bundles() gives an empty index.
         */
        private List<BundleIndexEntry> bundles = List.of();

        public static Builder create() {
            return new Builder();
        }

        public Builder bundles(List<BundleIndexEntry> bundles) {
            this.bundles = bundles;
            return this;
        }

        public BundleIndex build() {
            return new BundleIndex(bundles);
        }
    }
}
