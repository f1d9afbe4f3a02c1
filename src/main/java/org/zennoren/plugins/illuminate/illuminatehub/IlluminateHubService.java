package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.zafarkhaja.semver.Version;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Lists the hub's bundles and downloads one into the bundle store, where it is kept and cached like an upload.
 * An error answer of the hub (an unknown version) is a {@link BundleOperationException}; a hub that cannot be
 * reached stays an {@link IlluminateHubClientException}.
 */
public class IlluminateHubService {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubService.class);

    // java-semver's PRECEDENCE_ORDER already puts the highest version first.
    private static final Comparator<BundleIndexEntry> NEWEST_FIRST = Comparator.comparing(
            (BundleIndexEntry e) -> IlluminateVersionParser.parse(e.version()),
            Comparator.nullsLast(Version.PRECEDENCE_ORDER));

    private final IlluminateHubClient hubClient;
    private final BundleManagementService bundleManagementService;

    @Inject
    public IlluminateHubService(IlluminateHubClient hubClient, BundleManagementService bundleManagementService) {
        this.hubClient = hubClient;
        this.bundleManagementService = bundleManagementService;
    }

    public HubListResponse listBundles() {
        return new HubListResponse(sortedEntries());
    }

    /** The newest hub version and whether the enabled bundle has that version. */
    public HubLatestVersionResponse getLatestVersion() {
        return latestEntry()
                .map(latest -> new HubLatestVersionResponse(latest.version(), isActive(latest.version())))
                .orElseGet(() -> new HubLatestVersionResponse(null, false));
    }

    public HubReleaseNotes getReleaseNotes(String version) {
        try {
            return hubClient.getReleaseNotes(version);
        } catch (IlluminateHubClientException e) {
            throw asOperationFailure(e);
        }
    }

    /** Downloads the version, stores it as an upload would and makes it the cached bundle. */
    public void downloadInstall(String version) {
        final InputStream bundle;
        try {
            bundle = hubClient.getBundle(version);
        } catch (IlluminateHubClientException e) {
            throw asOperationFailure(e);
        }
        final BundleRecord record = bundleManagementService.upload(version + ".zip", bundle);
        bundleManagementService.clearCachedBundle();
        bundleManagementService.setCachedVersion(record.version());
        LOG.info("Stored Illuminate bundle version [{}] from Illuminate Hub.", record.version());
    }

    /**
     * Fetches the newest hub version unless it is already stored or not newer than the enabled bundle; a stored
     * one that is not enabled becomes the cached bundle.
     */
    public void retrievePersistLatest() {
        final BundleIndexEntry latest = latestEntry()
                .orElseThrow(() -> new BundleOperationException("Illuminate Hub lists no bundle."));
        final Version latestVersion = IlluminateVersionParser.parse(latest.version());
        final Optional<BundleRecord> active = bundleManagementService.getActiveBundle();
        final Version activeVersion = active.map(b -> IlluminateVersionParser.parse(b.version())).orElse(null);
        if (activeVersion != null && latestVersion != null && latestVersion.compareTo(activeVersion) <= 0) {
            LOG.info("The enabled Illuminate bundle [{}] is not older than the newest on Illuminate Hub [{}].",
                    active.get().version(), latest.version());
            return;
        }
        final Optional<BundleRecord> stored = bundleManagementService.findBundleByVersion(latest.version());
        if (stored.isPresent()) {
            if (!stored.get().enabled()) {
                bundleManagementService.setCachedVersion(stored.get().version());
            }
            return;
        }
        downloadInstall(latest.version());
    }

    private List<BundleIndexEntry> sortedEntries() {
        return hubClient.getIndex().bundles().stream().sorted(NEWEST_FIRST).toList();
    }

    private Optional<BundleIndexEntry> latestEntry() {
        return sortedEntries().stream().filter(e -> IlluminateVersionParser.parse(e.version()) != null).findFirst();
    }

    private boolean isActive(String version) {
        final Version wanted = IlluminateVersionParser.parse(version);
        return bundleManagementService.getActiveBundle()
                .map(b -> IlluminateVersionParser.parse(b.version()))
                .map(v -> wanted != null && v.compareTo(wanted) == 0)
                .orElse(false);
    }

    /** The hub answered with an error (no cause): the caller asked for something the hub does not have. */
    private static RuntimeException asOperationFailure(IlluminateHubClientException e) {
        if (e.getCause() == null) {
            return new BundleOperationException(f("Illuminate Hub refused the request: %s", e.getMessage()), e);
        }
        return e;
    }
}
