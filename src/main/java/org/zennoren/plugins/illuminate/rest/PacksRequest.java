package org.zennoren.plugins.illuminate.rest;

import java.util.HashSet;
import java.util.Set;

/**
 * The processing and spotlight pack ids to enable or disable. The sets are mutable: disabling adds the core
 * packs to the processing set.
 */
public record PacksRequest(Set<String> processingPackIds, Set<String> spotlightPackIds) {
    public PacksRequest {
        processingPackIds = processingPackIds == null ? new HashSet<>() : new HashSet<>(processingPackIds);
        spotlightPackIds = spotlightPackIds == null ? new HashSet<>() : new HashSet<>(spotlightPackIds);
    }
}
