/*
 * Wraps one override map and offers a builder whose map defaults to empty, so build() never passes
 * a null map.
 */
package org.zennoren.plugins.illuminate.rest;

import java.util.Map;

/**
 * Override values (key to value) for one Illuminate CSV data adapter.
 */
public record CSVFileDataAdapterOverrides(Map<String, String> overrides) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, String> overrides = Map.of();

        public Builder overrides(Map<String, String> overrides) {
            // Null becomes an empty map; a non-null map is kept as given rather than copied.
            this.overrides = overrides == null ? Map.of() : overrides;
            return this;
        }

        public CSVFileDataAdapterOverrides build() {
            return new CSVFileDataAdapterOverrides(overrides);
        }
    }
}
