/*
 * Builds the metadata record of a finished archive job by combining identity and counts from the
 * job parameters with the duration and time range the caller measured. The result is the input
 * that JsonMetadataWriter writes and that DtoConverter turns into a catalog entry.
 */
package org.zennoren.plugins.archive.metadata;

import java.util.Comparator;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.zennoren.plugins.archive.backends.ArchiveJobParameters;

/**
 * Makes the metadata of a finished archive job from its parameters, its segments (sorted by file
 * name) and what the job measured.
 */
public class IndexArchiveMetadataGenerator {
    public IndexArchiveMetadata createMetadata(ArchiveJobParameters jobParameters,
                                               Set<IndexArchiveSegment> segments,
                                               Duration creationDuration,
                                               DateTime timestampMin,
                                               DateTime timestampMax) {
        // The creation time is moved to UTC. An absent stream set becomes empty, which the
        // metadata reads as all streams. The document count is taken from the parameters, not
        // counted from the segments. Segments are sorted by path as plain strings, so "seg-10"
        // comes before "seg-2", and the order does not depend on how the set iterates.
        return new IndexArchiveMetadata(
                jobParameters.archiveId(),
                jobParameters.indexName(),
                jobParameters.createdAt().withZone(DateTimeZone.UTC),
                creationDuration.getMillis(),
                jobParameters.totalDocuments(),
                timestampMin,
                timestampMax,
                jobParameters.includedStreams().orElse(Set.of()),
                segments.stream().sorted(Comparator.comparing(IndexArchiveSegment::path)).toList());
    }
}
