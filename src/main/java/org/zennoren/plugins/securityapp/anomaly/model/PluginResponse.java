package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A plug-in installed on a node of the cluster.
 */
public record PluginResponse(@JsonProperty("name") String name, @JsonProperty("component") String plugin, @JsonProperty("version") String version) {
}
