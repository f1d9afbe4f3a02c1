package org.zennoren.plugins.illuminate.lookup.adapters;

import java.util.Map;

/**
 * Keeps the override values (key to value) that an administrator sets for an Illuminate CSV data adapter.
 */
public interface IlluminateOverrideProvider {
    /** The overrides of the data adapter with this id; empty when none were set. */
    Map<String, String> getOverrides(String dataAdapterId);

    /** Replaces the overrides of the data adapter with this id. */
    void setOverrides(String dataAdapterId, Map<String, String> overrides);
}
