package org.zennoren.plugins.illuminate.rest;

/**
 * Page (1-based), page size (0 or less for all) and whether the packs' requirements are added.
 */
public record PackPaginationParams(int page, int perPage, boolean includeDeps) {
}
