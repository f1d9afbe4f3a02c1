package org.zennoren.plugins.archive.backends;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.scheduler.JobExecutionContext;

/**
 * A place archives are written to and restored from, made from one stored backend config.
 */
public interface ArchiveBackend {
    /**
     * Makes the backend of a config.
     */
    interface Factory<T extends ArchiveBackend> {
        T create(ArchiveBackendConfig config);
    }

    String id();

    String title();

    String description();

    /**
     * The directory of the archive with this id, made at this time.
     */
    Path outputPath(String jobId, DateTime createdAt);

    /**
     * The part of the output path before its first template variable.
     */
    Path outputRootPath();

    ArchivingProgressMonitor createProgressMonitor(String indexName);

    /**
     * Writes the documents of the index (of the included streams, all when empty) into a new
     * archive, expecting numDocuments of them.
     */
    void createArchive(String archiveId,
                       String indexName,
                       Optional<Set<String>> includedStreams,
                       ArchivingProgressMonitor progressMonitor,
                       DateTime createdAt,
                       long numDocuments,
                       int threads) throws ArchivingException;

    /**
     * Indexes the archive's documents into the index set, counting them in processedDocumentCount.
     */
    void restoreArchive(IndexArchiveMetadata archiveMetadata,
                        ArchiveIndexSetWrapper indexSet,
                        JobExecutionContext ctx,
                        AtomicLong processedDocumentCount) throws ArchivingException;

    void deleteArchive(CatalogEntryDTO catalogEntryDTO);

    /**
     * The metadata of the catalog entry's archive; empty when its file is missing or unreadable.
     */
    Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException;

    /**
     * The metadata of every archive found under the output root.
     */
    Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException;

    ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig updatedConfig);
}
