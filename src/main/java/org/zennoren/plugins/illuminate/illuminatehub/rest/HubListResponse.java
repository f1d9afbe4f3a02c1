package org.zennoren.plugins.illuminate.illuminatehub.rest;

import java.util.List;

import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;

/**
 * The hub's bundles this installation may fetch, newest first.
 */
public record HubListResponse(List<BundleIndexEntry> bundles) {
}
