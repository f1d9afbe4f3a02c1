package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;

/**
 * Reads a bundle zip into a {@link BundleContent}.
 */
public class ProductionBundleContentFactory {
    private final ObjectMapper objectMapper;

    @Inject
    public ProductionBundleContentFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Reads every file entry of the zip, named by its path with any leading "/" or "./" removed.
     * Bytes that are not a zip give a content with no files.
     */
    public BundleContent create(byte[] bundleZip) {
        final Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundleZip))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    files.put(normalize(entry.getName()), zip.readAllBytes());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new BundleOperationException("The bundle is not a readable zip file: " + e.getMessage(), e);
        }
        return new BundleContent(files, objectMapper);
    }

    private static String normalize(String name) {
        String path = name.replace('\\', '/');
        while (path.startsWith("/") || path.startsWith("./")) {
            path = path.startsWith("/") ? path.substring(1) : path.substring(2);
        }
        return path;
    }
}
