/*
 * The MongoDB form of one archive's metadata for one backend. It has the same components as
 * IndexArchiveMetadata plus the entry id and the backend id. DtoConverter builds it and
 * ArchiveMetadataService stores, queries and replaces it.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The catalog's entry for one finished archive of one backend. Its presence marks the archive as
 * complete.
 */
public record CatalogEntryDTO(@Id @ObjectId @Nullable @JsonProperty(FIELD_ID) String id,
                              @JsonProperty(FIELD_BACKEND_ID) String backendId,
                              @JsonProperty(FIELD_ARCHIVE_ID) String archiveId,
                              @JsonProperty(FIELD_INDEX_NAME) String indexName,
                              @JsonProperty(FIELD_CREATED_AT) DateTime createdAt,
                              @JsonProperty(FIELD_CREATION_DURATION) long creationDuration,
                              @JsonProperty(FIELD_DOCUMENT_COUNT) long documentCount,
                              @Nullable @JsonProperty(FIELD_TIMESTAMP_MIN) DateTime timestampMin,
                              @Nullable @JsonProperty(FIELD_TIMESTAMP_MAX) DateTime timestampMax,
                              @JsonProperty(FIELD_STREAMS) Set<String> streams,
                              @JsonProperty(FIELD_SEGMENTS) List<SegmentDTO> segments) {
    public static final String FIELD_ID = "id";
    public static final String FIELD_BACKEND_ID = "backend_id";
    /**
     * ArchiveMetadataService filters and sorts on these names, so renaming one changes which
     * stored field a query matches.
     */
    public static final String FIELD_ARCHIVE_ID = "archive_id";
    public static final String FIELD_INDEX_NAME = "index_name";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_CREATION_DURATION = "creation_duration";
    public static final String FIELD_DOCUMENT_COUNT = "document_count";
    public static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    public static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_SEGMENTS = "segments";

    /**
     * A null set or list becomes empty, and every value is held as an unmodifiable copy, so
     * readers can iterate without null checks. Set.copyOf and List.copyOf reject null elements, so
     * a null stream name or a null segment makes construction throw.
     */
    public CatalogEntryDTO {
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        segments = segments == null ? List.of() : List.copyOf(segments);
    }
}
