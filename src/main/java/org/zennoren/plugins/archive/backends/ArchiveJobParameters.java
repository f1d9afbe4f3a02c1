package org.zennoren.plugins.archive.backends;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * What one archive job writes: which index (and streams of it), under which id and directory, how
 * many documents it expects and how many slices read them in parallel.
 */
public record ArchiveJobParameters(String indexName,
                                   Optional<Set<String>> includedStreams,
                                   String archiveId,
                                   Path outputPath,
                                   long totalDocuments,
                                   DateTime createdAt,
                                   int parallelism) {
    public static ArchiveJobParameters create(String indexName,
                                              Optional<Set<String>> includedStreams,
                                              String archiveId,
                                              Path outputPath,
                                              long totalDocuments,
                                              DateTime createdAt,
                                              int parallelism) {
        return new ArchiveJobParameters(indexName, includedStreams, archiveId, outputPath, totalDocuments, createdAt, parallelism);
    }
}
