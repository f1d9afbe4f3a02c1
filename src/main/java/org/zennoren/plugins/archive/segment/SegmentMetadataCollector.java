package org.zennoren.plugins.archive.segment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the segment writers of one archive learned about their finished segments, by file name:
 * the size before compression and the hash of the file. Slice writers share one collector.
 */
public class SegmentMetadataCollector {
    private final Map<String, Metadata> segments = new ConcurrentHashMap<>();

    public void addSegment(String fileName, long uncompressedSize, String hash) {
        segments.put(fileName, new Metadata(uncompressedSize, hash));
    }

    public Metadata getSegment(String fileName) {
        final Metadata metadata = segments.get(fileName);
        if (metadata == null) {
            throw new IllegalArgumentException("No segment metadata for <" + fileName + ">");
        }
        return metadata;
    }

    public record Metadata(long uncompressedSize, String hash) {
        public String getHash() {
            return hash;
        }
    }
}
