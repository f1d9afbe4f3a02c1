package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;

/**
 * The files of one bundle zip, read into memory. Layout inside the zip:
 * <ul>
 * <li>{@code manifest.json}: the {@link BundleMetadata};</li>
 * <li>{@code templates/<distribution>/<major>/<file>}: index templates per search version, e.g.
 * {@code templates/opensearch/2/illuminate-template.json};</li>
 * <li>{@code updates/<distribution>/<major>/<file>}: index mapping updates, laid out the same way;</li>
 * <li>each spotlight pack's content pack at its {@code path};</li>
 * <li>{@code processing/<pack id>/...}: the lookup table files of each processing pack.</li>
 * </ul>
 */
public class BundleContent {
    public static final String MANIFEST_FILE = "manifest.json";
    public static final String TEMPLATES_DIR = "templates";
    public static final String UPDATES_DIR = "updates";
    public static final String PROCESSING_DIR = "processing";

    private final Map<String, byte[]> files;
    private final ObjectMapper objectMapper;

    public BundleContent(Map<String, byte[]> files, ObjectMapper objectMapper) {
        this.files = Map.copyOf(files);
        this.objectMapper = objectMapper;
    }

    public boolean containsFile(String path) {
        return files.containsKey(path);
    }

    /** Parses the manifest; a missing or unreadable manifest is a {@link BundleOperationException}. */
    public BundleMetadata readMetadata() {
        final byte[] manifest = files.get(MANIFEST_FILE);
        if (manifest == null) {
            throw new BundleOperationException("The bundle has no " + MANIFEST_FILE + " manifest.");
        }
        try {
            return objectMapper.readValue(manifest, BundleMetadata.class);
        } catch (IOException | RuntimeException e) {
            throw new BundleOperationException("The bundle manifest " + MANIFEST_FILE + " cannot be read: " + e.getMessage(), e);
        }
    }

    /** The index template file for the search version, or null when the bundle has none for it. */
    @Nullable
    public BundleFile readIndexTemplate(SearchVersion searchVersion, String fileName) {
        return readVersionedFile(TEMPLATES_DIR, searchVersion, fileName);
    }

    /** The index update file for the search version; missing, it is a {@link BundleOperationException}. */
    public BundleFile readIndexUpdate(SearchVersion searchVersion, String fileName) {
        final BundleFile file = readVersionedFile(UPDATES_DIR, searchVersion, fileName);
        if (file == null) {
            throw new BundleOperationException("The bundle has no index update file " + versionedPath(UPDATES_DIR, searchVersion, fileName) + ".");
        }
        return file;
    }

    /**
     * The content pack files at the given paths, each named by its path. A path the bundle lacks
     * is a {@link BundleOperationException}.
     */
    public Set<BundleFile> readContentPackFiles(Collection<String> paths) {
        final Set<BundleFile> result = new LinkedHashSet<>();
        final List<String> missing = new ArrayList<>();
        for (String path : paths) {
            final byte[] data = files.get(path);
            if (data == null) {
                missing.add(path);
            } else {
                result.add(new BundleFile(path, data));
            }
        }
        if (!missing.isEmpty()) {
            throw new BundleOperationException("The bundle has no content pack file " + String.join(", ", missing) + ".");
        }
        return result;
    }

    /**
     * The files under {@code processing/<pack id>/} of every processing pack, keyed by pack id;
     * each file is named by its path below the pack's folder.
     */
    public Map<String, List<BundleFile>> readProcessingContent() {
        final Map<String, List<BundleFile>> result = new HashMap<>();
        final String prefix = PROCESSING_DIR + "/";
        files.forEach((path, data) -> {
            if (!path.startsWith(prefix)) {
                return;
            }
            final String rest = path.substring(prefix.length());
            final int slash = rest.indexOf('/');
            if (slash <= 0 || slash == rest.length() - 1) {
                return;
            }
            result.computeIfAbsent(rest.substring(0, slash), k -> new ArrayList<>())
                    .add(new BundleFile(rest.substring(slash + 1), data));
        });
        return result;
    }

    @Nullable
    private BundleFile readVersionedFile(String dir, SearchVersion searchVersion, String fileName) {
        final String path = versionedPath(dir, searchVersion, fileName);
        final byte[] data = files.get(path);
        return data == null ? null : new BundleFile(fileName, data);
    }

    static String versionedPath(String dir, SearchVersion searchVersion, String fileName) {
        return dir + "/" + searchVersion.distribution().name().toLowerCase(Locale.ROOT) + "/" + searchVersion.version().majorVersion() + "/" + fileName;
    }
}
