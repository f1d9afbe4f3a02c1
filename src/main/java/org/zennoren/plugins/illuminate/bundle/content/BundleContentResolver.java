/*
 * Turns a bundle version into parsed content in three steps: it finds the record by version,
 * copies the stored zip from GridFS into memory, and hands the bytes to
 * ProductionBundleContentFactory. A failed lookup or a failed read becomes a
 * BundleOperationException.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;

import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;

/**
 * Finds a stored bundle's zip in GridFS by the bundle's version and reads it.
 */
public class BundleContentResolver {
    private final BundleService bundleService;
    private final GridFSFileService fileService;
    private final ProductionBundleContentFactory contentFactory;

    @Inject
    public BundleContentResolver(BundleService bundleService, GridFSFileService fileService, ProductionBundleContentFactory contentFactory) {
        this.bundleService = bundleService;
        this.fileService = fileService;
        this.contentFactory = contentFactory;
    }

    /** The content of the bundle with this version; an unknown version or file is a {@link BundleOperationException}. */
    public BundleContent getBundleContent(String version) {
        final BundleRecord bundle = bundleService.readOneByVersion(version)
                .orElseThrow(() -> new BundleOperationException("No bundle with version '" + version + "' found in the system!"));
        // The whole zip is buffered in memory before it is parsed, so memory use grows with the
        // bundle's size.
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try {
            fileService.loadFileStream(bundle.fileId(), zip);
        } catch (RuntimeException e) {
            throw new BundleOperationException("The file of bundle version '" + version + "' cannot be read: " + e.getMessage(), e);
        }
        // Reached only after a complete download. If the read fails, the partly filled buffer is
        // dropped along with the exception.
        return contentFactory.create(zip.toByteArray());
    }
}
