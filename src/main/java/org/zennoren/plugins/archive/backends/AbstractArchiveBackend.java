/*
 * Base for archive backends: it takes identity and output locations from its backend config and
 * writes scrolled index documents into a segment writer, halving the scroll batch size whenever
 * the batch proves too large. It restores an archive by reading each gzip JSON segment back into
 * messages and bulk indexing them in batches. Subclasses supply only the raw input stream for a
 * segment path. The object mapper and an archive config snapshot are taken once in the
 * constructor, while restoreArchive reads the provider again on each call.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.json.JsonGzipSegmentReader;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.BatchSizeTooLargeException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.messages.ImmutableMessage;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.MessageWithIndex;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractArchiveBackend implements ArchiveBackend {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractArchiveBackend.class);
    private final ArchiveBackendConfig config;
    private final OutputTemplate.Factory outputTemplateFactory;
    protected final IndexTools indexTools;
    protected final int scrollBatchSize;
    protected final ArchiveMetadataService archiveMetadataService;
    private final MessageFactory messageFactory;
    private final Messages messages;
    private final ObjectMapper objectMapper;
    protected final ArchiveConfigProvider archiveConfigProvider;
    /**
     * Snapshot taken at construction; restoreArchive ignores it and asks archiveConfigProvider for
     * the current config instead.
     */
    protected final ArchiveConfig archiveConfig;
    protected final IndexArchiveMetadataGenerator metadataGenerator;
    protected final IndexArchiveMetadata.Converter converter;

    protected AbstractArchiveBackend(ArchiveBackendConfig config,
                                     OutputTemplate.Factory outputTemplateFactory,
                                     MessageFactory messageFactory,
                                     Messages messages,
                                     ArchiveObjectMapperProvider objectMapperProvider,
                                     ArchiveConfigProvider archiveConfigProvider,
                                     ArchiveMetadataService archiveMetadataService,
                                     IndexTools indexTools,
                                     int scrollBatchSize,
                                     IndexArchiveMetadataGenerator metadataGenerator,
                                     IndexArchiveMetadata.Converter converter) {
        this.config = config;
        this.outputTemplateFactory = outputTemplateFactory;
        this.messageFactory = messageFactory;
        this.messages = messages;
        this.objectMapper = objectMapperProvider.get();
        this.archiveConfigProvider = archiveConfigProvider;
        this.archiveConfig = archiveConfigProvider.get();
        this.archiveMetadataService = archiveMetadataService;
        this.indexTools = indexTools;
        this.scrollBatchSize = scrollBatchSize;
        this.metadataGenerator = metadataGenerator;
        this.converter = converter;
    }


    /**
     * The id, title and description all go through getConfig, so a subclass that overrides
     * getConfig changes all three.
     */
    @Override
    public String id() {
        return getConfig().id();
    }

    @Override
    public String title() {
        return getConfig().title();
    }

    @Override
    public String description() {
        return getConfig().description();
    }

    protected ArchiveBackendConfig getConfig() {
        return this.config;
    }


    /**
     * The setting is validated against a template built from jobId and createdAt, then formatted,
     * and the job id is appended as the last path element. Each job therefore gets its own
     * directory, and restoreArchive finds segments again by passing the archive's id and creation
     * time.
     */
    @Override
    public Path outputPath(String jobId, DateTime createdAt) {
        final OutputTemplate template = outputTemplateFactory.create(jobId, createdAt);
        if (!template.isValid(config.settings().outputPath())) {
            throw new IllegalArgumentException("Invalid output path template: " + config.settings().outputPath());
        }
        return Paths.get(template.format(config.settings().outputPath())).resolve(jobId);
    }


    /**
     * Returns the fixed prefix of the output path setting, before any variable. For
     * "/archives/${x}/y" the split yields "/archives/", which becomes the path "/archives". A
     * setting with no "${" is returned whole.
     */
    @Override
    public Path outputRootPath() {
        final List<String> list = Splitter.on("${").limit(2).splitToList(config.settings().outputPath());// We gotta take only the path which precedes the ${ marker for variables
        return Paths.get(list.get(0));
    }


    /**
     * A new fixed pool is built on every call, and the caller must shut it down. Threads are
     * daemons named archiving-backend-N, and uncaught exceptions are logged through LOG.
     */
    protected ExecutorService getExecutorService(int parallelism) {
        return Executors.newFixedThreadPool(
                parallelism,
                new ThreadFactoryBuilder().setNameFormat("archiving-backend-%d")
                        .setDaemon(true)
                        .setUncaughtExceptionHandler(new Tools.LogUncaughtExceptionHandler(LOG)).build());
    }


    /**
     * Scrolls one index (or one slice of it) into the segment writer. On
     * BatchSizeTooLargeException it calls itself with half the batch size and restarts the scroll
     * with the same writer and progress monitor.
     */
    protected void archiveWithDynamicBatchSize(ArchiveJobParameters archiveParameters,
                                               ArchivingProgressMonitor progress,
                                               ArchiveSegmentWriter segment,
                                               int dynamicScrollBatchSize,
                                               @Nullable Integer slice) {
        // Integer halving ends at zero. From 10 the sizes run 10, 5, 2, 1 and then 0, which throws
        // here instead of retrying forever.
        if (dynamicScrollBatchSize == 0) {
            throw new IllegalStateException("Aborted archive attempt after reducing batch size to minimum");
        }
        try {
            // When the scroll is sliced, only slice 0 or an unsliced call logs the start, so
            // parallel slices do not repeat the message.
            if (slice == null || slice == 0) {
                LOG.info("Archiving {} documents for index: {} (batch-size={})) (parallelism={})",
                        archiveParameters.totalDocuments(), archiveParameters.indexName(), dynamicScrollBatchSize, archiveParameters.parallelism());
            }
            indexTools.scrollIndices(
                    Set.of(archiveParameters.indexName()),
                    archiveParameters.includedStreams(),
                    dynamicScrollBatchSize,
                    (documents) -> writeDocuments(documents, segment, progress),
                    archiveParameters.parallelism(),
                    slice
            );
        } catch (BatchSizeTooLargeException e) {
            // The halved size in the message matches the one passed to the retry, since both use
            // the same integer division.
            LOG.warn("{}\n  Retrying with reduced batch size <{}>", e.getMessage(), dynamicScrollBatchSize / 2);
            archiveWithDynamicBatchSize(archiveParameters, progress, segment, dynamicScrollBatchSize / 2, slice);
        }
    }


    /**
     * Each document is written in order and counted as one processed document, and its timestamp
     * is tracked. The result goes back to scrollIndices through the callback: false as soon as
     * cancellation is seen, leaving the rest of the collection unwritten, and true after the whole
     * collection.
     */
    protected boolean writeDocuments(Collection<IndexDocument> documents,
                                     ArchiveSegmentWriter segmentWriter,
                                     ArchivingProgressMonitor progress) throws IOException {
        for (IndexDocument document : documents) {
            if (progress.isCancelled()) {
                return false;
            }
            segmentWriter.write(document);
            progress.addProcessedDocuments(1L);
            progress.trackTimestamp(document.getTimestamp().getMillis());
        }
        LOG.debug("Documents written successfully: {}", documents.size());
        return true;
    }


    /**
     * Reads segments in metadata order and indexes their messages into indexSet. The shared
     * counter is advanced only by successful flushes. Cancellation is checked before each segment,
     * again before opening it, and after each full flush. Any exception aborts the remaining
     * segments as an ArchivingException.
     */
    @Override
    public void restoreArchive(IndexArchiveMetadata archiveMetadata, ArchiveIndexSetWrapper indexSet, JobExecutionContext ctx, AtomicLong processedDocumentCount) throws ArchivingException {
        // Reading the provider again lets a restore use the current restore batch size rather than
        // the one held since construction.
        final ArchiveConfig localArchiveConfig = this.archiveConfigProvider.get();

        // One list is reused across all segments; it is emptied only by a successful flush.
        final List<Message> batch = new ArrayList<>(localArchiveConfig.restoreIndexBatchSize());
        final long totalDocuments = archiveMetadata.documentCount();

        for (IndexArchiveSegment segment : archiveMetadata.segments()) {
            if (ctx.isCancelled()) {
                return;
            }
            // getFileName is null for a root-only path; such segments are skipped rather than
            // failing the restore.
            final Path currentSegmentName = Paths.get(segment.path()).getFileName();
            if (currentSegmentName == null) {
                LOG.debug("Couldn't find file name in {}", segment.path());
                continue;
            }
            // Each segment has its own configuration that describes e.g. the compression type etc. of the segment.
            final Path segmentPath = outputPath(archiveMetadata.archiveId(), archiveMetadata.createdAt()).resolve(currentSegmentName.toString());
            // Only the compression type is overridden per segment; all other settings come from
            // the fresh config.
            final ArchiveConfig archiveConfig = localArchiveConfig.toBuilder().segmentCompressionType(segment.compressionType()).build();

            try {
                if (ctx.isCancelled()) {
                    return;
                }
                try (JsonGzipSegmentReader reader = new JsonGzipSegmentReader(segmentPath, getSegmentInputStream(segmentPath), archiveConfig, objectMapper)) {
                    // The reader can yield empty optionals; they are skipped without counting.
                    for (Optional<IndexDocument> document : reader) {
                        if (document.isEmpty()) {
                            LOG.debug("Skipping empty segment reader iterator response.");
                            continue;
                        }
                        // Make sure we properly convert the raw document into a valid message.
                        final Message message = document.get().toMessage(messageFactory);
                        // Incomplete messages are logged and dropped, so they never reach the
                        // batch or the processed count.
                        if (message.isComplete()) {
                            batch.add(message);
                            // With a restore batch size of 1000, a flush happens when the 1000th
                            // message is added.
                            if (batch.size() >= localArchiveConfig.restoreIndexBatchSize()) {
                                flushBatch(indexSet, batch, ctx, totalDocuments, processedDocumentCount);
                                if (ctx.isCancelled()) {
                                    return;
                                }
                            }
                        } else {
                            LOG.warn("Skipping incomplete message: {}", document.get());
                        }
                    }
                    // Flushes whatever remains once the segment is exhausted, before the reader is
                    // closed.
                    flushBatch(indexSet, batch, ctx, totalDocuments, processedDocumentCount);
                }
            } catch (Exception e) {
                LOG.error("Error restoring segment: {}", segmentPath, e);
                throw new ArchivingException(e);
            }
        }
    }

    /**
     * Each message is wrapped with the target index set and sent in one bulk call. On success the
     * counter grows by the batch size, progress is updated and the list is cleared. If any errors
     * are reported, the list is kept intact, so its messages are sent again with the next flush.
     */
    protected void flushBatch(IndexSet indexSet, List<Message> batch, JobExecutionContext ctx, long totalDocuments, AtomicLong processedDocumentCount) {
        LOG.debug("Flushing batch of {} documents", batch.size());
        final List<MessageWithIndex> messageList = batch
                .stream()
                .map((item) -> new MessageWithIndex(ImmutableMessage.wrap(item), indexSet)).collect(Collectors.toList());

        final IndexingResults results = messages.bulkIndex(messageList, true);
        if (results.errors().isEmpty()) {
            updateProgress(ctx, totalDocuments, processedDocumentCount.addAndGet(batch.size()));
            batch.clear();
        } else {
            LOG.error("Flushing {} documents in batch of {} documents failed!", results.errors().size(), batch.size());
        }

    }

    /**
     * Examples: 50 of 100 gives 5000 / 100.5 = 49.75, shown as 49. 100 of 100 gives 99.5, shown as
     * 99. With a total of 0 the divisor is 0.5.
     */
    private void updateProgress(JobExecutionContext ctx, long totalDocuments, long processedDocumentCount) {
        // Adding .5 avoids a division by zero and keeps the progress below 100% while documents are still processed.
        ctx.updateProgress((int) ((processedDocumentCount * 100) / (totalDocuments + .5)));
    }

    protected ObjectMapper getObjectMapper() {
        return this.objectMapper;
    }


    /**
     * The returned stream is handed to JsonGzipSegmentReader, which is closed by
     * try-with-resources in restoreArchive. Any exception thrown here is wrapped into an
     * ArchivingException.
     */
    protected abstract InputStream getSegmentInputStream(Path segmentPath) throws Exception;

    /**
     * By default the updated config is accepted unchanged; subclasses may adjust it before it is
     * applied.
     */
    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig updatedConfig) {
        return updatedConfig;
    }
}
