/*
 * Builds a status snapshot from the bundle service's active, cached and previous bundles. It
 * remembers the newest snapshot so that a change of the enabled version can be logged. Both public
 * methods read afresh, so every call also replaces the remembered snapshot.
 */
package org.zennoren.plugins.illuminate.status;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Illuminate status from the stored bundles and keeps the last one read.
 */
@Singleton
public class IlluminateStatusService {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateStatusService.class);

    private final BundleService bundleService;
    /**
     * volatile so the periodical's thread and request threads see the newest snapshot. It stays
     * null until the first read, so the first read never logs a change.
     */
    private volatile IlluminateStatus lastStatus;

    @Inject
    public IlluminateStatusService(BundleService bundleService) {
        this.bundleService = bundleService;
    }

    /** The current status, read now. */
    public IlluminateStatus getIlluminateStatus() {
        return updateStatus();
    }

    /** Reads the status again and keeps it; logs when the enabled bundle changed since the last read. */
    public IlluminateStatus updateStatus() {
        final Optional<BundleRecord> active = bundleService.getActiveBundle();
        // With no active bundle, the active version is null and both pack lists are empty. Enabled
        // pack ids are sorted so that equal states give equal lists; for example, enabled packs c
        // and a give [a, c].
        final IlluminateStatus status = new IlluminateStatus(
                active.map(BundleRecord::version).orElse(null),
                bundleService.getCachedBundle().map(BundleRecord::version).orElse(null),
                bundleService.getPreviousBundle().map(BundleRecord::version).orElse(null),
                active.map(b -> b.packs().stream().filter(ProcessingPackRecord::enabled).map(ProcessingPackRecord::packId).sorted().toList())
                        .orElse(List.of()),
                active.map(b -> b.spotlightPacks().stream().filter(SpotlightPackRecord::enabled).map(SpotlightPackRecord::packId).sorted().toList())
                        .orElse(List.of()),
                DateTime.now(DateTimeZone.UTC));
        // Read once into a local, so the comparison and the log use the same snapshot.
        // Objects.equals treats null against null as unchanged.
        final IlluminateStatus previous = lastStatus;
        if (previous != null && !Objects.equals(previous.activeVersion(), status.activeVersion())) {
            LOG.info("Enabled Illuminate bundle changed from [{}] to [{}].", previous.activeVersion(), status.activeVersion());
        }
        lastStatus = status;
        return status;
    }
}
