package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * What an archive holds, as its metadata file beside the segments tells it: the archived index and
 * streams (none named: all of them), when and how fast the archive was made, its documents and
 * their time range, and its segment files. A file without the archive id, creation time or
 * segments is unreadable.
 */
public record IndexArchiveMetadata(@JsonProperty(value = FIELD_ARCHIVE_ID, required = true) String archiveId,
                                   @JsonProperty(FIELD_INDEX_NAME) String indexName,
                                   @JsonProperty(value = FIELD_CREATED_AT, required = true) DateTime createdAt,
                                   @JsonProperty(FIELD_CREATION_DURATION) long creationDuration,
                                   @JsonProperty(FIELD_DOCUMENT_COUNT) long documentCount,
                                   @Nullable @JsonProperty(FIELD_TIMESTAMP_MIN) DateTime timestampMin,
                                   @Nullable @JsonProperty(FIELD_TIMESTAMP_MAX) DateTime timestampMax,
                                   @JsonProperty(FIELD_STREAMS) Set<String> streams,
                                   @JsonProperty(value = FIELD_SEGMENTS, required = true) List<IndexArchiveSegment> segments) {
    public static final String FIELD_ARCHIVE_ID = "archive_id";
    public static final String FIELD_INDEX_NAME = "index_name";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_CREATION_DURATION = "creation_duration";
    public static final String FIELD_DOCUMENT_COUNT = "document_count";
    public static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    public static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_SEGMENTS = "segments";

    public IndexArchiveMetadata {
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        segments = segments == null ? List.of() : List.copyOf(segments);
    }

    /**
     * Reads metadata from the form its file holds, which is the metadata itself.
     */
    public static class Converter {
        public Class<IndexArchiveMetadata> dtoClass() {
            return IndexArchiveMetadata.class;
        }

        public IndexArchiveMetadata fromDto(IndexArchiveMetadata dto) {
            return dto;
        }
    }
}
