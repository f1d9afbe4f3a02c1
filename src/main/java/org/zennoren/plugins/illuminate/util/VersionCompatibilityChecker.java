package org.zennoren.plugins.illuminate.util;

import com.github.zafarkhaja.semver.Version;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a pack's server version requirements (semver range expressions such as {@code ">=6.0.0 & <7.0.0"}).
 */
public final class VersionCompatibilityChecker {
    private static final Logger LOG = LoggerFactory.getLogger(VersionCompatibilityChecker.class);

    private VersionCompatibilityChecker() {
    }

    /**
     * True when the version satisfies every requirement; no requirements means compatible, an unparsable one means not.
     */
    public static boolean isCompatibleVersionStrings(Collection<String> versionRequirements, Version version) {
        if (versionRequirements == null) {
            return true;
        }
        return versionRequirements.stream().allMatch(requirement -> satisfies(requirement, version));
    }

    private static boolean satisfies(String requirement, Version version) {
        if (requirement == null || requirement.isBlank()) {
            return true;
        }
        try {
            return version.satisfies(requirement.trim());
        } catch (RuntimeException e) {
            LOG.warn("Cannot parse version requirement [{}]: {}", requirement, e.getMessage());
            return false;
        }
    }
}
