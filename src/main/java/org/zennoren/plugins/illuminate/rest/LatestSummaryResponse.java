package org.zennoren.plugins.illuminate.rest;

/**
 * The cached (latest) and the active bundle version, and whether the latest one brings new or updated packs.
 */
public record LatestSummaryResponse(String latestVersion,
                                    String currentVersion,
                                    boolean newPacksAvailable,
                                    boolean updatesAvailable) {
}
