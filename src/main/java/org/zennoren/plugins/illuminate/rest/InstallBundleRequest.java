package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * Enables (enabled true) or disables the given processing and spotlight packs of a bundle.
 */
public class InstallBundleRequest {
    @JsonProperty("enabled")
    public boolean enabled;

    @JsonProperty("processing_pack_ids")
    public Set<String> processingPackIds = new HashSet<>();

    @JsonProperty("spotlight_pack_ids")
    public Set<String> spotlightPackIds = new HashSet<>();
}
