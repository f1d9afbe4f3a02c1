package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads a bundle's search-cluster file (an index template or an index mapping update) from its JSON bytes.
 */
public class BundleElasticsearchFileContentReader {
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;

    @Inject
    public BundleElasticsearchFileContentReader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The file's top-level JSON object as a map of maps, lists and plain values.
     */
    public Map<String, Object> read(byte[] data) {
        try {
            return objectMapper.readValue(data, MAP_TYPE);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't read the bundle file as a JSON object: " + e.getMessage(), e);
        }
    }
}
