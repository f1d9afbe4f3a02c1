package org.zennoren.plugins.illuminate.bundle;

import jakarta.inject.Inject;

import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;

/**
 * Switches the active bundle.
 */
public class BundleStateService {
    private final BundleService bundleService;

    @Inject
    public BundleStateService(BundleService bundleService) {
        this.bundleService = bundleService;
    }

    /**
     * Enables the bundle with this version. The bundle enabled until now becomes the previous one
     * (no other stays previous); the newly enabled bundle is no longer cached or previous. An
     * unknown version is a {@link BundleNotFoundException} and changes nothing.
     */
    public synchronized void enableBundleAndMarkPrevious(String version) {
        final BundleRecord target = bundleService.readOneByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException("A bundle with version [" + version + "] could not be found."));
        final BundleRecord active = bundleService.getActiveBundle().orElse(null);
        if (active != null && active.id().equals(target.id())) {
            return;
        }
        bundleService.getPreviousBundle().ifPresent(previous -> bundleService.save(previous.toBuilder().previous(false).build()));
        if (active != null) {
            bundleService.save(active.toBuilder().enabled(false).previous(true).build());
        }
        bundleService.save(target.toBuilder().enabled(true).cached(false).previous(false).build());
    }
}
