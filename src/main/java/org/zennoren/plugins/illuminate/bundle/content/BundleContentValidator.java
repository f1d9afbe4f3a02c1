/*
 * Runs every check and collects each problem in one list instead of stopping at the first, then
 * throws once with all of them joined by semicolons. Stream ids are gathered before packs are
 * checked, so a pack's required streams are tested only against streams that passed.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;

/**
 * Checks an uploaded bundle before it is stored: a readable manifest with the bundle's id,
 * version and title, unique pack ids with versions, and every index, stream and content pack file
 * the manifest refers to present.
 */
public class BundleContentValidator {
    /** Throws a {@link BundleOperationException} listing every problem found. */
    public void validate(BundleContent content) {
        final BundleMetadata metadata = content.readMetadata();
        final List<String> problems = new ArrayList<>();

        // The manifest must have a bundle section. indices(), streams() and packs() are also read
        // without null checks, unlike spotlightPacks() below.
        final BundleMetadata.Bundle bundle = metadata.bundle();
        if (StringUtils.isBlank(bundle.id())) {
            problems.add("bundle.id is missing");
        }
        if (StringUtils.isBlank(bundle.version())) {
            problems.add("bundle.version is missing");
        }
        if (StringUtils.isBlank(bundle.title())) {
            problems.add("bundle.title is missing");
        }

        final Set<String> indexIds = metadata.indices().stream().map(BundleMetadata.Index::id).collect(Collectors.toSet());
        final Set<String> streamIds = new HashSet<>();
        for (BundleMetadata.Stream stream : metadata.streams()) {
            // A stream missing its id or title is not added to streamIds, so any pack that
            // requires it is also reported as requiring an unknown stream.
            if (StringUtils.isBlank(stream.id()) || StringUtils.isBlank(stream.title())) {
                problems.add("a stream has no id or title");
            } else if (!streamIds.add(stream.id())) {
                problems.add("stream id '" + stream.id() + "' is used twice");
            }
            // This runs even for a stream without an id, so a stream with no id and an unknown
            // index set yields two problems.
            if (!indexIds.contains(stream.indexSet())) {
                problems.add("stream '" + stream.id() + "' names unknown index '" + stream.indexSet() + "'");
            }
        }

        // Regular and spotlight packs share one id set, so a spotlight pack that reuses a regular
        // pack's id is reported as used twice.
        final Set<String> packIds = new HashSet<>();
        for (BundleMetadata.Pack pack : metadata.packs()) {
            checkPack(pack.id(), pack.title(), pack.version(), packIds, problems);
            pack.requiredIndices().stream().filter(id -> !indexIds.contains(id))
                    .forEach(id -> problems.add("pack '" + pack.id() + "' requires unknown index '" + id + "'"));
            pack.requiredStreams().stream().filter(id -> !streamIds.contains(id))
                    .forEach(id -> problems.add("pack '" + pack.id() + "' requires unknown stream '" + id + "'"));
        }
        if (metadata.spotlightPacks() != null) {
            for (BundleMetadata.SpotlightPack pack : metadata.spotlightPacks()) {
                checkPack(pack.id(), pack.title(), pack.version(), packIds, problems);
                if (StringUtils.isBlank(pack.path())) {
                    problems.add("spotlight pack '" + pack.id() + "' has no path");
                } else if (pack.includedInBundle() && !content.containsFile(pack.path())) {
                    problems.add("spotlight pack '" + pack.id() + "' content pack '" + pack.path() + "' is not in the bundle");
                }
            }
        }

        // For a blank title and two streams with id s1, the message is: Invalid bundle:
        // bundle.title is missing; stream id 's1' is used twice.
        if (!problems.isEmpty()) {
            throw new BundleOperationException("Invalid bundle: " + String.join("; ", problems) + ".");
        }
    }

    /**
     * version is an Object so that both pack types can pass theirs, and only null counts as
     * missing. A pack without an id or title returns early, so its version goes unchecked and its
     * id is not recorded.
     */
    private static void checkPack(String id, String title, Object version, Set<String> seenIds, List<String> problems) {
        if (StringUtils.isBlank(id) || StringUtils.isBlank(title)) {
            problems.add("a pack has no id or title");
            return;
        }
        if (!seenIds.add(id)) {
            problems.add("pack id '" + id + "' is used twice");
        }
        if (version == null) {
            problems.add("pack '" + id + "' has no version");
        }
    }
}
