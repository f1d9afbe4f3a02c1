package org.zennoren.plugins.illuminate.bundle.dao;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.rest.PackFilterOptions;

/**
 * The stored bundles: the active (enabled) one, the cached latest upload, the previously enabled
 * one, and the enabled flags of their packs.
 */
public interface BundleService {
    /** Inserts the bundle, or replaces the stored one with the same id. */
    BundleRecord save(BundleRecord bundle);

    long countTotalBundles();

    long countBundlesByVersion(String version);

    Optional<BundleRecord> readOneByVersion(String version);

    Stream<BundleRecord> streamAll();

    /** Deletes the bundle with this id; returns how many records were deleted. */
    long delete(String id);

    /** The enabled bundle. */
    Optional<BundleRecord> getActiveBundle();

    /** The cached bundle; never the enabled one. */
    Optional<BundleRecord> getCachedBundle();

    /** The bundle enabled before the active one; never the enabled one. */
    Optional<BundleRecord> getPreviousBundle();

    /** Makes the bundle with this version the cached one (and no other). */
    void setCached(String version);

    void markPacksAsEnabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void markPacksAsDisabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void setContentPackIdForSpotlightPack(String version, String spotlightPackId, String contentPackId);

    void markIndexUpdateAsExecuted(String version, String updateFileName);

    /** The distinct values of the given pack fields (by their JSON names) over the non-core packs. */
    PackFilterOptions distinctPackFieldValues(Collection<String> fields);
}
