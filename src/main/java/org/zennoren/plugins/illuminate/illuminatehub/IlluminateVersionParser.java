package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.zafarkhaja.semver.Version;

/**
 * Parses bundle versions as semantic versions, leniently (a missing minor or patch counts as 0).
 */
public final class IlluminateVersionParser {
    private IlluminateVersionParser() {
    }

    /** The version, or null when the text is null or not a version. */
    public static Version parse(String version) {
        if (version == null) {
            return null;
        }
        return Version.tryParse(version.trim(), false).orElse(null);
    }
}
