package org.zennoren.plugins.illuminate.rest;

import java.util.List;

/**
 * Filters for the pack search of the latest bundle. A missing query becomes "", which matches every pack.
 */
public record FilterPacksParams(String query,
                                List<String> category,
                                List<String> tags,
                                List<String> inputTypes,
                                boolean isNew,
                                boolean updateAvailable,
                                String type,
                                Boolean enabled) {
    public FilterPacksParams {
        if (query == null) {
            query = "";
        }
    }
}
