package org.zennoren.plugins.files;

import java.io.InputStream;
import java.util.Map;

/**
 * Stores files with a name, a content type and free metadata, under a generated id.
 */
public interface FileService {
    /** Stores the stream's content and returns the new file's id. */
    String save(InputStream content, String fileName, String contentType, Map<String, Object> metadata);

    /** Merges the given entries into the file's metadata. */
    void setAdditionalMetadata(String fileId, Map<String, Object> metadata);

    /** Removes the file with this id. */
    void delete(String fileId) throws FileOperationException;
}
