/*
 * Immutable archive settings with a hand-written builder to make and change them. createDefault
 * fills every field except the backend id; toBuilder copies all six components into a new builder
 * so a caller can change one setting and build a new record, leaving the old one as it was. The
 * builder makes no checks: a field never set stays null, or 0 for the batch size.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.segment.checksum.Checksum;

/**
 * The cluster-wide archive settings: the backend new archives go to, how segment files are named,
 * compressed and checksummed, the metadata file's name, and how many documents a restore indexes
 * at once.
 */
public record ArchiveConfig(@Nullable @JsonProperty(FIELD_BACKEND_ID) String backendId,
                            @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX) String segmentFilenamePrefix,
                            @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE) CompressionType segmentCompressionType,
                            @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE) Checksum.Type segmentChecksumType,
                            @JsonProperty(FIELD_METADATA_FILENAME) String metadataFilename,
                            @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE) int restoreIndexBatchSize) {
    /**
     * Each constant is the JSON key of the component that names it; renaming one changes the key
     * the stored value is read from.
     */
    public static final String FIELD_BACKEND_ID = "backend_id";
    public static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    public static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    public static final String FIELD_SEGMENT_CHECKSUM_TYPE = "segment_checksum_type";
    public static final String FIELD_METADATA_FILENAME = "metadata_filename";
    public static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";

    /**
     * How a segment file's bytes are compressed.
     */
    public enum CompressionType {
        /**
         * The two choices a segment file's bytes can be written with.
         */
        NONE, GZIP
    }

    /**
     * No backend chosen yet, gzip-compressed segments with CRC32 checksums, 1000 documents a
     * restore batch.
     */
    public static ArchiveConfig createDefault() {
        // backendId is not set, so it stays null and a default config names no backend until one
        // is chosen.
        return builder()
                .segmentFilenamePrefix("archive-segment")
                .segmentCompressionType(CompressionType.GZIP)
                .segmentChecksumType(Checksum.Type.CRC32)
                .metadataFilename("archive-metadata.json")
                .restoreIndexBatchSize(1000)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Every component is copied; a component added to the record must be added here too, or
        // toBuilder would drop its value.
        return new Builder()
                .backendId(backendId)
                .segmentFilenamePrefix(segmentFilenamePrefix)
                .segmentCompressionType(segmentCompressionType)
                .segmentChecksumType(segmentChecksumType)
                .metadataFilename(metadataFilename)
                .restoreIndexBatchSize(restoreIndexBatchSize);
    }

    /**
     * Holds plain mutable fields with no synchronization; each setter returns the builder so calls
     * can be chained.
     */
    public static class Builder {
        private String backendId;
        private String segmentFilenamePrefix;
        private CompressionType segmentCompressionType;
        private Checksum.Type segmentChecksumType;
        private String metadataFilename;
        /**
         * An int, so it starts at 0 when never set, and build does not reject that.
         */
        private int restoreIndexBatchSize;

        public Builder backendId(@Nullable String backendId) {
            this.backendId = backendId;
            return this;
        }

        public Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
            this.segmentFilenamePrefix = segmentFilenamePrefix;
            return this;
        }

        public Builder segmentCompressionType(CompressionType segmentCompressionType) {
            this.segmentCompressionType = segmentCompressionType;
            return this;
        }

        public Builder segmentChecksumType(Checksum.Type segmentChecksumType) {
            this.segmentChecksumType = segmentChecksumType;
            return this;
        }

        public Builder metadataFilename(String metadataFilename) {
            this.metadataFilename = metadataFilename;
            return this;
        }

        public Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
            this.restoreIndexBatchSize = restoreIndexBatchSize;
            return this;
        }

        public ArchiveConfig build() {
            // Arguments must follow the record's component order; the three String arguments could
            // be swapped without a compile error.
            return new ArchiveConfig(backendId, segmentFilenamePrefix, segmentCompressionType, segmentChecksumType,
                    metadataFilename, restoreIndexBatchSize);
        }
    }
}
