/*
 * A scheduler job that restores one archive. Its trigger data names the backend and the archive.
 * The job finds the catalog entry, builds the backend from the entry's backend id, loads the
 * metadata through that backend, and hands the documents to restoreArchive together with an
 * index-set wrapper named after the archived index. Lookup, load and restore failures become a
 * JobExecutionException carrying an error trigger update; success schedules the next execution.
 */
package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerUpdate;

/**
 * Restores one archive of one backend: indexes its documents into the restored index of its index
 * (IndexTools.restoredIndexName in the restored archives' index set).
 */
public class ArchiveRestoreJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveRestoreJob.class);
    public static final String TYPE_NAME = "archive-restore-v1";

    /**
     * The built-in definition of this job type. Its config carries TYPE_NAME, which ties the
     * definition to this job's Config and Data records.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("5b2c3d4e5f6a7b8c9d0e1f2a")
            .title("Archive Restore Job")
            .description("Built-in job definition for restoring archives.")
            .config(Config.create())
            .build();

    private final ArchiveMetadataService archiveMetadataService;
    private final ArchiveBackends archiveBackends;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;

    /**
     * Assisted injection: the caller passes the job definition and the injector supplies the other
     * constructor arguments.
     */
    public interface Factory extends Job.Factory<ArchiveRestoreJob> {
        @Override
        ArchiveRestoreJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public ArchiveRestoreJob(@Assisted JobDefinitionDto jobDefinition,
                             ArchiveMetadataService archiveMetadataService,
                             ArchiveBackends archiveBackends,
                             ArchiveIndexSetProvider archiveIndexSetProvider,
                             IndexTools indexTools) {
        this.archiveMetadataService = archiveMetadataService;
        this.archiveBackends = archiveBackends;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // The trigger data must be this job's Data. Missing data throws IllegalStateException, and
        // data of another type fails the cast; neither case goes through failed().
        final Data data = ctx.trigger().data().map(d -> (Data) d).orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        // The lookup needs both ids, so an archive catalogued only under another backend is
        // reported as missing.
        final CatalogEntryDTO entry = archiveMetadataService.findByBackendAndArchiveId(data.backendId(), data.archiveId())
                .orElseThrow(() -> failed(ctx, "No archive <" + data.archiveId() + "> in backend <" + data.backendId() + ">", null));
        // The backend id comes from the entry. A deleted config, or a config that is not a
        // file-system backend, leads to this failure.
        final ArchiveBackend backend = archiveBackends.get(entry.backendId())
                .orElseThrow(() -> failed(ctx, "No archive backend <" + entry.backendId() + ">", null));
        // Only the load and the restore are inside this try; the lookups above throw their
        // exceptions directly.
        try {
            // The metadata is read through the backend from the entry. An empty result becomes a
            // job failure.
            final IndexArchiveMetadata metadata = backend.load(entry)
                    .orElseThrow(() -> failed(ctx, "Unable to read the metadata of archive <" + entry.archiveId() + ">", null));
            // The target index name follows the archived index name. If there is no index set for
            // restored archives, orElseThrow throws NoSuchElementException, which the catch below
            // does not handle.
            final ArchiveIndexSetWrapper indexSet = new ArchiveIndexSetWrapper(archiveIndexSetProvider.get().orElseThrow(), metadata.indexName(), indexTools);
            // The counter is passed to restoreArchive and read afterwards for the log line.
            final AtomicLong processedDocuments = new AtomicLong();
            backend.restoreArchive(metadata, indexSet, ctx, processedDocuments);
            LOG.info("Restored {} documents of archive <{}> into index <{}>", processedDocuments.get(), entry.archiveId(), indexSet.getActiveWriteIndex());
        } catch (IOException | ArchivingException e) {
            // The cause's message is added to the job message, and the cause itself is kept.
            throw failed(ctx, "Unable to restore archive <" + entry.archiveId() + ">: " + e.getMessage(), e);
        }
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * The error trigger update lets the scheduler record the trigger as failed.
     */
    private static JobExecutionException failed(JobExecutionContext ctx, String message, Throwable cause) {
        return new JobExecutionException(message, ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), cause);
    }

    /**
     * The type string identifies this job type in its stored definition config.
     */
    public record Config(@JsonProperty("type") String type) implements JobDefinitionConfig {
        public static Config create() {
            return new Config(TYPE_NAME);
        }
    }

    /**
     * The archive to restore, by its backend and archive id.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Data(@JsonProperty("type") String type,
                       @JsonProperty("backend_id") String backendId,
                       @JsonProperty("archive_id") String archiveId) implements JobTriggerData {
        public static Data create(String backendId, String archiveId) {
            return new Data(TYPE_NAME, backendId, archiveId);
        }
    }
}
