/*
 * Serializes metadata to the given file as pretty-printed JSON, using the mapper the caller passes
 * in.
 */
package org.zennoren.plugins.archive.metadata.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;

/**
 * Writes an archive's metadata file as indented JSON, replacing one that is there.
 */
public final class JsonMetadataWriter {
    private JsonMetadataWriter() {
    }

    public static void write(Path metadataFile, IndexArchiveMetadata metadata, ObjectMapper objectMapper) throws IOException {
        // With no open options, newOutputStream creates the file or truncates an existing one.
        // try-with-resources closes the stream even when writeValue throws.
        try (OutputStream outputStream = Files.newOutputStream(metadataFile)) {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(outputStream, metadata);
        }
    }
}
