package org.zennoren.plugins.illuminate.illuminatehub.rest;

/**
 * The newest version on the hub (null when it lists none) and whether it is the enabled bundle.
 */
public record HubLatestVersionResponse(String version, boolean installed) {
}
