package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One bundle on the hub: its version, its type (the hub folder it is served from) and whether it is a prerelease.
 */
public record BundleIndexEntry(String version, Type type, boolean prerelease) {
    public enum Type {
        @JsonProperty("open")
        OPEN,
        @JsonProperty("standard_operations")
        STANDARD_OPERATIONS,
        @JsonProperty("standard_security")
        STANDARD_SECURITY,
        @JsonProperty("cloud_operations")
        CLOUD_OPERATIONS,
        @JsonProperty("cloud_security")
        CLOUD_SECURITY
    }
}
