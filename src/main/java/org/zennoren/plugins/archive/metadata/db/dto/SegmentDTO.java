/*
 * Holds one segment's path, sizes, compression and checksum inside a catalog entry. Unlike
 * IndexArchiveSegment, it marks no property as required. exportFilenames reads only the path.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.checksum.Checksum;

/**
 * A segment file of a catalog entry's archive, by its name in the archive directory.
 */
public record SegmentDTO(@JsonProperty(FIELD_PATH) String path,
                         @JsonProperty(FIELD_SIZE) long size,
                         @JsonProperty(FIELD_RAW_SIZE) long rawSize,
                         @JsonProperty(FIELD_COMPRESSION_TYPE) ArchiveConfig.CompressionType compressionType,
                         @JsonProperty(FIELD_CHECKSUM) Checksum checksum) {
    /**
     * These match IndexArchiveSegment's property names, so a segment is written under the same
     * keys in the metadata file and in the catalog.
     */
    public static final String FIELD_PATH = "path";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_RAW_SIZE = "raw_size";
    public static final String FIELD_COMPRESSION_TYPE = "compression_type";
    public static final String FIELD_CHECKSUM = "checksum";
}
