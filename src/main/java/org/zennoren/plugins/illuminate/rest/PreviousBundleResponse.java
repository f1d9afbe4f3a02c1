package org.zennoren.plugins.illuminate.rest;

/**
 * The version of the previously enabled bundle, null when there is none.
 */
public record PreviousBundleResponse(String version) {
}
