package org.zennoren.plugins.illuminate.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deep-merges JSON-like maps: nested maps are merged key by key, any other value of the second map replaces the first's.
 */
public final class NestedMapMerger {
    private NestedMapMerger() {
    }

    /**
     * Returns a new map holding {@code base} with {@code overlay} merged into it; neither argument is changed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> overlay) {
        final Map<String, Object> merged = new LinkedHashMap<>(base);
        overlay.forEach((key, value) -> {
            final Object existing = merged.get(key);
            if (existing instanceof Map && value instanceof Map) {
                merged.put(key, mergeMaps((Map<String, Object>) existing, (Map<String, Object>) value));
            } else {
                merged.put(key, value);
            }
        });
        return merged;
    }
}
