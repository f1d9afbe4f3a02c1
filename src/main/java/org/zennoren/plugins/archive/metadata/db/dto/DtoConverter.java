/*
 * Copies an archive's metadata component by component into a new catalog entry for the given
 * backend, converting each segment to a SegmentDTO and keeping the segment order.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;

/**
 * Turns an archive's metadata into the catalog entry of the backend holding it.
 */
public final class DtoConverter {
    private DtoConverter() {
    }

    public static CatalogEntryDTO toDbDto(IndexArchiveMetadata metadata, String backendId) {
        // The id is left null, so ArchiveMetadataService.save either takes over the existing
        // entry's id or lets MongoDB assign a new one.
        return new CatalogEntryDTO(null,
                backendId,
                metadata.archiveId(),
                metadata.indexName(),
                metadata.createdAt(),
                metadata.creationDuration(),
                metadata.documentCount(),
                metadata.timestampMin(),
                metadata.timestampMax(),
                metadata.streams(),
                metadata.segments().stream().map(DtoConverter::toDbDto).toList());
    }

    /**
     * The mapping is one to one; both records use the same property names.
     */
    private static SegmentDTO toDbDto(IndexArchiveSegment segment) {
        return new SegmentDTO(segment.path(), segment.size(), segment.rawSize(), segment.compressionType(), segment.checksum());
    }
}
