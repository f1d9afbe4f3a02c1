package org.zennoren.plugins.illuminate.illuminatehub;

import java.io.InputStream;

import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;

/**
 * Reads the bundle index, bundle files and release notes from Illuminate Hub.
 */
public interface IlluminateHubClient {
    /** The bundle file of this version, of the type this installation may fetch. */
    InputStream getBundle(String version);

    /** The hub's index, reduced to the entries this installation may fetch. */
    BundleIndex getIndex();

    /** The release notes of this version. */
    HubReleaseNotes getReleaseNotes(String version);

    /** Whether a paid licence (or the cloud) allows the paid bundle types. */
    boolean hasValidPaidLicense();
}
