/*
 * Describes one segment file as a JSON-mapped record, with a builder that sets its fields one call
 * at a time. Its five property names are the same strings SegmentDTO uses, so a segment reads the
 * same way in the metadata file and in the catalog.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.checksum.Checksum;

/**
 * One segment file of an archive: its name in the archive directory, its size on disk and before
 * compression, its compression and its checksum.
 */
public record IndexArchiveSegment(@JsonProperty(value = FIELD_PATH, required = true) String path,
                                  @JsonProperty(FIELD_SIZE) long size,
                                  @JsonProperty(FIELD_RAW_SIZE) long rawSize,
                                  @JsonProperty(FIELD_COMPRESSION_TYPE) ArchiveConfig.CompressionType compressionType,
                                  @JsonProperty(FIELD_CHECKSUM) Checksum checksum) {
    /**
     * Only the path is required when reading JSON. A missing size or raw size reads as 0, and a
     * missing compression type or checksum reads as null.
     */
    public static final String FIELD_PATH = "path";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_RAW_SIZE = "raw_size";
    public static final String FIELD_COMPRESSION_TYPE = "compression_type";
    public static final String FIELD_CHECKSUM = "checksum";

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each field starts at 0 or null and keeps that value until its setter is called.
     */
    public static class Builder {
        private String path;
        private long size;
        private long rawSize;
        private ArchiveConfig.CompressionType compressionType;
        private Checksum checksum;

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder rawSize(long rawSize) {
            this.rawSize = rawSize;
            return this;
        }

        public Builder compressionType(ArchiveConfig.CompressionType compressionType) {
            this.compressionType = compressionType;
            return this;
        }

        public Builder checksum(Checksum checksum) {
            this.checksum = checksum;
            return this;
        }

        /**
         * No checks are made here: an unset path produces a record with a null path. The required
         * flag applies only when reading JSON. Each call creates a new record from the values set
         * so far.
         */
        public IndexArchiveSegment build() {
            return new IndexArchiveSegment(path, size, rawSize, compressionType, checksum);
        }
    }
}
