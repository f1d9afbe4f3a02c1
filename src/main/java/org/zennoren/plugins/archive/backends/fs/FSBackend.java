/*
 * Archives an index to the local filesystem and manages the archives written there. It writes the
 * index's documents as segment files into a directory derived from the archive id and creation
 * time, optionally with several slice tasks in parallel. It then builds metadata from those files
 * and from the shared SegmentMetadataCollector, and stores it both as a JSON file beside the
 * segments and as a database record. The database record is what marks an archive as complete: a
 * directory without one is treated as a leftover and rebuilt. Every failure during creation
 * removes the whole output directory, so no partial archive is kept.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.archive.backends.AbstractArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveJobParameters;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataWriter;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonSegmentWriter;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem backend that reads segments straight from disk. This class declares no fields of its
 * own; the services it uses below (archiveMetadataService, archiveConfigProvider, converter,
 * scrollBatchSize, archiveConfig) are reached through AbstractArchiveBackend.
 */
public class FSBackend extends AbstractArchiveBackend {

    private static final Logger LOG = LoggerFactory.getLogger(FSBackend.class);

    /**
     * Assisted-injection factory: only the backend config is given per call, and Guice injects
     * every other constructor argument.
     */
    public interface Factory extends ArchiveBackend.Factory<FSBackend> {
        @Override
        FSBackend create(ArchiveBackendConfig config);
    }

    @Inject
    public FSBackend(@Assisted ArchiveBackendConfig config,
                     ArchiveConfigProvider archiveConfigProvider,
                     OutputTemplate.Factory outputTemplateFactory,
                     IndexTools indexTools,
                     ArchiveObjectMapperProvider objectMapperProvider,
                     @Named("archive_scroll_batch_size") int scrollBatchSize,
                     ArchiveMetadataService archiveMetadataService,
                     IndexArchiveMetadataGenerator metadataGenerator,
                     MessageFactory messageFactory,
                     Messages messages,
                     IndexArchiveMetadata.Converter converter) {
        super(config, outputTemplateFactory, messageFactory, messages, objectMapperProvider, archiveConfigProvider,
                archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, converter);
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(String indexName) {
        return new ArchivingProgressMonitor(indexName);
    }

    /**
     * Create archive of an index if it is eligible for archiving.
     */
    @Override
    public void createArchive(String archiveId,
                              String indexName,
                              Optional<Set<String>> includedStreams,
                              ArchivingProgressMonitor progressMonitor,
                              DateTime createdAt,
                              long numDocuments,
                              int threads) throws ArchivingException {

        // deleteArchive and load derive the directory from the same archive id and creation time,
        // so they find the files written here.
        final Path outputPath = outputPath(archiveId, createdAt);
        final ArchiveJobParameters params = ArchiveJobParameters.create(indexName, includedStreams, archiveId, outputPath,
                numDocuments, createdAt, threads);

        // A false result means a complete archive already exists; the job ends without an error
        // and without writing anything.
        if (!prepareForArchive(params)) {
            return;
        }

        final Stopwatch creationStopwatch = Stopwatch.createStarted();

        final SegmentMetadataCollector segmentMetadataCollector = new SegmentMetadataCollector();

        // The executor exists only when threads is greater than 1. With 1, 0 or a negative count
        // the single-threaded branch runs with a null slice, so a null executor is never
        // dereferenced.
        final ExecutorService executorService = threads > 1 ? getExecutorService(threads) : null;

        // fail if anything goes wrong creating the archive
        try {
            if (threads > 1) {
                // One task per slice index: threads = 4 submits slices 0, 1, 2 and 3. All tasks
                // write into the same outputPath and share the collector and the progress monitor.
                // The checked ArchivingException is wrapped because a Runnable cannot throw it,
                // and future.get then reports it inside an ExecutionException.
                final List<? extends Future<?>> archivingFutures = IntStream.range(0, threads)
                        .mapToObj(slice -> executorService.submit(() -> {
                            try {
                                archiveIntoSegments(params, progressMonitor, segmentMetadataCollector, slice);
                            } catch (ArchivingException e) {
                                throw new RuntimeException(e);
                            }
                        }))
                        .toList();

                // Waits in submission order. The first failing future throws into the catch below,
                // which interrupts the remaining tasks through shutdownNow.
                for (Future<?> future : archivingFutures) {
                    future.get();
                }
            } else {
                archiveIntoSegments(params, progressMonitor, segmentMetadataCollector, null);
            }
        } catch (Exception e) {
            LOG.warn("Exception while creating segments", e);
            if (executorService != null) {
                executorService.shutdownNow();
            }
            throw new ArchivingException(e);
        }

        // Read only after every slice task has returned, so it holds the total across all slices.
        final long processedDocuments = progressMonitor.getProcessedDocuments();

        // stop if the archiving job was cancelled
        if (progressMonitor.isCancelled()) {
            // A cancelled job deletes its files and returns normally, unlike the document
            // shortfall below, which throws.
            LOG.warn("Archiving job has been cancelled. Wrote {} out of {} documents.", processedDocuments, numDocuments);
            deleteIncompleteArchive(outputPath);
            return;
        }

        // fail if we couldn't read all data from the index
        if (processedDocuments < numDocuments) {
            // With numDocuments = 1000 and 998 processed, the directory is deleted and an
            // exception is thrown, so the caller gets a failure instead of an incomplete archive.
            final String errorMsg = String.format(Locale.ENGLISH, "Archived only %d out of %d documents of index %s, not deleting/closing index %s", processedDocuments, numDocuments, indexName, indexName);
            LOG.error(errorMsg);
            deleteIncompleteArchive(outputPath);
            throw new ArchivingException(errorMsg);
        }

        // write metadata as JSON file and to the database
        final long timeTookMillis = creationStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        // Measures segment writing only: the stopwatch starts after prepareForArchive and stops
        // before the metadata is built and written.
        final Duration creationDuration = Duration.millis(timeTookMillis);
        createArchiveMetaData(params,
                progressMonitor,
                creationDuration,
                segmentMetadataCollector);

        LOG.info("Archived {} out of {} documents in index {}.", processedDocuments, numDocuments, indexName);
    }

    /**
     * Returns true once the output directory is ready. createDirectories also creates missing
     * parents and succeeds when the directory already exists, which happens after archiveExists
     * has removed a leftover.
     */
    private boolean prepareForArchive(ArchiveJobParameters params) throws ArchivingException {
        // check if archive already exists
        if (archiveExists(params)) {
            LOG.warn("Archive \"{}\" for index \"{}\" already exists, not running archive job!",
                    params.archiveId(), params.indexName());
            return false;
        }

        // create path if it doesn't exist
        try {
            Files.createDirectories(params.outputPath());
        } catch (IOException e) {
            final String error = "Unable to create archive path: <" + params.outputPath() + ">";
            LOG.error(error, e);
            throw new ArchivingException(error, e);
        }
        return true;
    }

    /**
     * Existence depends on the database record, not on the files. There are three cases. With no
     * directory the result is false. With a directory and a record the result is true. With a
     * directory but no record, the directory is deleted as the remains of a failed run and the
     * result is false. A record without a directory also gives false, so the archive is rebuilt.
     */
    private boolean archiveExists(ArchiveJobParameters params) {
        final Path outputPath = params.outputPath();
        if (!Files.exists(outputPath)) {
            return false;
        }

        // check if the metadata is present in the database
        if (archiveMetadataService.findByBackendAndArchiveId(id(), params.archiveId()).isPresent()) {
            // Returning true here makes createArchive skip the job.
            return true;
        }

        // metadata not present - remove the segments and rebuild
        deleteIncompleteArchive(params.outputPath());
        return false;
    }

    /**
     * Any failure while building or writing the metadata deletes the whole directory. Because
     * writeMetadata writes the JSON file before the database record, a failed database save also
     * removes that file. The cause is only logged; the thrown exception carries just a message.
     */
    private void createArchiveMetaData(ArchiveJobParameters params,
                                       ArchivingProgressMonitor progressMonitor,
                                       Duration creationDuration,
                                       SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        final Path outputPath = params.outputPath();
        try {
            final IndexArchiveMetadata metaData =
                    buildMetadata(params,
                            segmentMetadataCollector,
                            creationDuration,
                            progressMonitor.getTimestampMin(),
                            progressMonitor.getTimestampMax());
            writeMetadata(metaData, outputPath);
        } catch (Exception e) {
            LOG.error("Unable to write archive metadata to file: {}", outputPath.resolve(archiveConfigProvider.get().metadataFilename()), e);
            deleteIncompleteArchive(outputPath);
            throw new ArchivingException("Unable to write archive metadata");
        }
    }

    /**
     * Dump segments to archive location in outputPath
     */
    private void archiveIntoSegments(ArchiveJobParameters params, ArchivingProgressMonitor progressMonitor, SegmentMetadataCollector segmentMetadataCollector, @Nullable Integer slice) throws ArchivingException {
        // slice is null in single-threaded mode and is passed to both the writer and the reader.
        final ArchiveSegmentWriter segmentWriter;
        try {
            // The writer is built on the shared collector; buildMetadata later looks up each
            // segment's size and hash there.
            segmentWriter = new JsonSegmentWriter(params.outputPath(),
                    archiveConfig,
                    segmentMetadataCollector,
                    getObjectMapper(),
                    p -> {
                    },
                    slice);
        } catch (IOException e) {
            LOG.error("Unable to create JSON segment writer for archive", e);
            deleteIncompleteArchive(params.outputPath());
            throw new ArchivingException(e);
        }

        try {
            // Reading from the index and feeding the writer happen in the base class's
            // archiveWithDynamicBatchSize, starting from the configured scrollBatchSize.
            archiveWithDynamicBatchSize(params,
                    progressMonitor,
                    segmentWriter,
                    scrollBatchSize,
                    slice);
        } catch (Exception e) {
            LOG.error("Error while reading / writing from index " + params.indexName(), e);
            // In parallel mode one failing slice deletes the shared directory while the other
            // slices may still be writing. The rethrown exception then reaches createArchive,
            // which stops them.
            deleteIncompleteArchive(params.outputPath());
            throw new ArchivingException(e);
        } finally {
            // The writer is closed on success and on failure alike. A close error is only logged,
            // so it never turns a finished slice into a failure.
            try {
                segmentWriter.close();
            } catch (IOException e) {
                LOG.error("Unable to close segment writer", e);
            }
        }
    }

    /**
     * Deletes only what the catalog entry lists, which leaves any unknown files in place.
     */
    @Override
    public void deleteArchive(CatalogEntryDTO catalogEntryDTO) {
        // Blocks deleting files for an entry owned by another backend, since the path below
        // depends only on the archive id and createdAt.
        if (!id().equals(catalogEntryDTO.backendId())) {
            throw new IllegalArgumentException("Catalog entry <" + catalogEntryDTO.id() + "> does not belong to backend <" + id() + ">");
        }
        final Path path = outputPath(catalogEntryDTO.archiveId(), catalogEntryDTO.createdAt());
        try {
            // A missing directory, or a path that is not a directory, counts as already deleted.
            if (!Files.exists(path) || !Files.isDirectory(path)) {
                return;
            }
            // Segment paths are resolved relative to the archive directory; listed files that are
            // already gone are skipped instead of failing.
            for (SegmentDTO segmentDTO : catalogEntryDTO.segments()) {
                final Path segmentFile = path.resolve(segmentDTO.path());
                if (Files.exists(segmentFile)) {
                    LOG.debug("Deleting archive segment <{}>", segmentFile);
                    Files.delete(segmentFile);
                }
            }
            final Path metadataFile = path.resolve(archiveConfigProvider.get().metadataFilename());
            if (Files.exists(metadataFile)) {
                LOG.debug("Deleting archive metadata <{}>", metadataFile);
                Files.delete(metadataFile);
            }
            // The directory is removed only when nothing else is left in it. try-with-resources
            // closes the directory stream that Files.list opens.
            try (Stream<Path> pathStream = Files.list(path)) {
                if (pathStream.count() == 0L) {
                    LOG.debug("Deleting archive directory <{}>", path);
                    Files.delete(path);
                } else {
                    LOG.warn("Skipping deletion of <{}> because the directory is not empty!", path);
                }
            }
        } catch (IOException e) {
            // IO errors are logged, not thrown, so a partly deleted archive still returns
            // normally.
            LOG.error("Error deleting archive <{}> due to <{}>", path, ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Deletes the directory recursively. Errors are only logged, so callers on a failure path can
     * still throw their own exception.
     */
    public void deleteIncompleteArchive(Path path) {
        try {
            LOG.info("Deleting incomplete archive in path <{}>", path);
            FileUtils.deleteDirectory(path.toFile());
        } catch (IOException e) {
            LOG.error("Error deleting incomplete archive <{}> due to <{}>", path, ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Empty when the metadata file is missing or cannot be parsed, since readFile returns null in
     * that case and Optional.ofNullable maps it to empty.
     */
    @Override
    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException {
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();
        final Path path = outputPath(catalogEntry.archiveId(), catalogEntry.createdAt())
                .resolve(metadataFilename);
        if (!Files.exists(path)) {
            LOG.debug("Archive metadata does not exist: {}", path);
            return Optional.empty();
        }

        final IndexArchiveMetadata metadata = readFile(path);
        return Optional.ofNullable(metadata);
    }

    /**
     * Walks every directory under outputRootPath and checks each one for a metadata file. An entry
     * is kept only if the directory derived from its own archive id and createdAt exists. For
     * example, a file whose createdAt does not match its location maps to a missing directory and
     * is skipped. Unparseable files are skipped as well, and ImmutableSet drops duplicates.
     */
    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException {
        final ImmutableSet.Builder<IndexArchiveMetadata> builder = ImmutableSet.builder();
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();
        if (!Files.exists(outputRootPath())) {
            return builder.build();
        }
        Files.walkFileTree(outputRootPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                final Path metadataFile = dir.resolve(metadataFilename);
                if (Files.exists(metadataFile)) {
                    final IndexArchiveMetadata metadata = readFile(metadataFile);
                    if (metadata == null) {
                        return FileVisitResult.CONTINUE;
                    }
                    final Path path = outputPath(metadata.archiveId(), metadata.createdAt());
                    if (Files.exists(path)) {
                        builder.add(metadata);
                    } else {
                        LOG.warn("Skipping archive <{}> - it doesn't belong to backend <{}>", metadata.archiveId(), title());
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return builder.build();
    }

    /**
     * Returns the raw file bytes; this method does not decompress or verify the checksum.
     */
    @Override
    protected InputStream getSegmentInputStream(Path segmentPath) throws IOException {
        return Files.newInputStream(segmentPath);
    }

    /**
     * Reads the JSON into the converter's DTO class and then converts it. Missing files and parse
     * errors are both IOExceptions, so every failure is logged and gives null.
     */
    @Nullable
    private IndexArchiveMetadata readFile(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            return converter.fromDto(getObjectMapper().readValue(inputStream, converter.dtoClass()));
        } catch (IOException e) {
            LOG.error("Unable to parse JSON file: " + path, e);
        }
        return null;
    }

    /**
     * Segments are found by listing the output directory and keeping names with the configured
     * prefix, which leaves out the metadata file. Each segment's size is its size on disk, while
     * rawSize and the hash come from the collector. The min and max timestamps arrive as epoch
     * milliseconds and are turned into UTC DateTimes.
     */
    private IndexArchiveMetadata buildMetadata(ArchiveJobParameters jobParameters,
                                               SegmentMetadataCollector metadataCollector,
                                               Duration creationDuration,
                                               long timestampMin,
                                               long timestampMax) throws IOException {
        try (Stream<Path> stream = Files.list(jobParameters.outputPath())) {
            final Set<IndexArchiveSegment> segments = stream
                    .filter(segmentPath -> segmentPath.getFileName().toString().startsWith(archiveConfigProvider.get().segmentFilenamePrefix()))
                    .map(segmentPath -> {
                        final String archiveName = segmentPath.getFileName().toString();
                        // The lookup key is the bare file name, so the name the writer records in
                        // the collector must match the name on disk.
                        final SegmentMetadataCollector.Metadata segmentMetadata = metadataCollector.getSegment(archiveName);
                        return IndexArchiveSegment.builder()
                                .path(archiveName)
                                .size(getFileSize(segmentPath))
                                .rawSize(segmentMetadata.uncompressedSize())
                                .compressionType(archiveConfigProvider.get().segmentCompressionType())
                                .checksum(Checksum.of(segmentMetadata.getHash(), archiveConfigProvider.get().segmentChecksumType()))
                                .build();
                    })
                    .collect(Collectors.toSet());
            return metadataGenerator.createMetadata(
                    jobParameters,
                    segments,
                    creationDuration,
                    new DateTime(timestampMin, DateTimeZone.UTC),
                    new DateTime(timestampMax, DateTimeZone.UTC));
        }
    }

    /**
     * The JSON file is written first and the database record last. The record is what
     * archiveExists checks, so it appears only after both files exist.
     */
    private void writeMetadata(IndexArchiveMetadata metaData, Path outputPath) throws IOException {
        final Path metadataFile = outputPath.resolve(archiveConfigProvider.get().metadataFilename());
        JsonMetadataWriter.write(metadataFile, metaData, getObjectMapper());
        archiveMetadataService.save(DtoConverter.toDbDto(metaData, id()));
    }

    /**
     * A segment whose size cannot be read, for example one removed between listing and sizing, is
     * recorded with size -1 and does not fail the archive.
     */
    private long getFileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            LOG.error("Error getting file size for " + path, e);
            return -1L; // don't fail, report an unknown size instead
        }
    }
}
