/*
 * Manages data lake archives, kept as one catalog entry per stream that points at an Iceberg
 * table: it pages catalog entries for REST views and turns requests into scheduler triggers for
 * retrieval, deletion and optimization jobs. Each scheduling method first resolves its job
 * definition through findOrCreate, then stores a trigger whose data payload carries the table
 * identifiers, stream ids and options the job reads. getProgress reads those triggers back by
 * definition id and maps each payload type to a DataLakeJobProgress. Restored indices are tracked
 * in each entry's restore history, and deleting them drops the indices before the history record.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchive;
import org.zennoren.plugins.datawarehouse.rest.DataLakeStream;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataLakeService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeService.class);

    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataLakeCatalogService catalogService;
    private final DataLakeIcebergConfiguration icebergConfiguration;
    private final Indices indices;
    /**
     * Enterprise license; scheduleArchiveRetrieval refuses to create any trigger while it is
     * invalid.
     */
    private final LicenseCheck licenseCheck;
    /**
     * Security license; getFilterableFields offers the "associated_assets" filter only while it is
     * valid.
     */
    private final SecurityLicenseChecker securityLicenseChecker;

    @Inject
    public DataLakeService(ArchiveIndexSetProvider archiveIndexSetProvider,
                           IndexTools indexTools,
                           DBJobDefinitionService jobDefinitionService,
                           DBJobTriggerService jobTriggerService,
                           DataLakeCatalogService catalogService,
                           DataLakeIcebergConfiguration icebergConfiguration,
                           Indices indices,
                           EnterpriseLicenseCheck licenseCheck, SecurityLicenseChecker securityLicenseChecker) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.icebergConfiguration = icebergConfiguration;
        this.indices = indices;
        this.licenseCheck = licenseCheck;
        this.securityLicenseChecker = securityLicenseChecker;
    }

    /**
     * Builds display names for table identifiers. With more than two namespace levels it keeps
     * only levels 1 and 2 and drops level 0 and the table name, so namespace a.b.c with table t
     * gives "b.c". With two levels or fewer it returns the identifier's full dotted form, so
     * namespace a.b with table t gives "a.b.t".
     */
    public static List<String> getShortenedTableIdentifiers(List<TableIdentifier> identifiers) {
        return identifiers.stream().map(i -> {
            if (i.namespace().length() > 2) {
                return i.namespace().level(1) + "." + i.namespace().level(2);
            } else {
                return i.toString();
            }
        }).toList();
    }

    /**
     * Pages catalog entries the caller may see, filtered by the pagination query with
     * last_known_stream_title as the default search field. The sort field is used exactly as
     * given, unlike getArchiveStreams, which falls back to the title when it is blank.
     */
    public PageListResponse<DataLakeArchive> getArchives(Predicate<String> streamPermissionPredicate,
                                                         PaginationParameters paginationParams) {
        Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataLakeArchive.ENTITY_ATTRIBUTES)
                .createDbQuery(List.of(), paginationParams.getQuery());

        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder())
                .toBsonSort(paginationParams.getSortBy());

        // The permission predicate is passed through to the catalog lookup, so filtering by stream
        // permission happens there, before paging totals are reported.
        var catalogEntries = catalogService.find(streamPermissionPredicate, dbQuery, dbSort, paginationParams.getPage(), paginationParams.getPerPage());

        var archives = catalogEntries.stream()
                .map(DataLakeArchive::fromCatalogEntry)
                .toList();

        // The response echoes the caller's query, sortBy and order unchanged, while the total
        // comes from the catalog page.
        return PageListResponse.create(
                paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                archives,
                DataLakeArchive.ENTITY_ATTRIBUTES, DataLakeArchive.ENTITY_DEFAULTS);
    }

    public PageListResponse<DataLakeStream> getArchiveStreams(Predicate<String> streamPermissionPredicate,
                                                               PaginationParameters paginationParams) {

        Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataLakeArchive.ENTITY_ATTRIBUTES)
                .createDbQuery(List.of(), paginationParams.getQuery());

        // A blank sortBy falls back to the stream title so the query always has a sort key, but
        // the response below still echoes the original, possibly blank, value.
        String sortBy = StringUtils.defaultIfBlank(paginationParams.getSortBy(), "last_known_stream_title");
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder())
                .toBsonSort(sortBy);

        PaginatedList<CatalogEntry> catalogEntries = catalogService.find(streamPermissionPredicate, dbQuery, dbSort,
                paginationParams.getPage(), paginationParams.getPerPage());

        List<DataLakeStream> dataLakeStreams = catalogEntries.stream()
                .map(DataLakeStream::fromCatalogEntry)
                .toList();

        return PageListResponse.create(
                paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                dataLakeStreams,
                DataLakeStream.ENTITY_ATTRIBUTES, DataLakeStream.ENTITY_DEFAULTS);
    }


    public Optional<DataLakeArchive> getArchiveByStreamId(String streamId) {
        return catalogService.findByStreamId(streamId)
                .map(DataLakeArchive::fromCatalogEntry);
    }

    /**
     * Optionally removes catalog entries and then queues one deletion job covering all given
     * streams. Entries without a table identifier contribute no identifier, and stream ids with no
     * catalog entry contribute nothing, yet the trigger is still created, possibly with an empty
     * identifier list. With fullDelete false nothing is removed here, and the job receives the
     * time range and the flag.
     */
    public void scheduleArchiveDeletions(List<String> streamIds,
                                         @Nullable Instant from,
                                         @Nullable Instant to,
                                         boolean fullDelete,
                                         boolean wipeRestores) {
        // The definition is resolved before the catalog stream opens, so a failure here happens
        // before any entry is deleted.
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeDeletionJob.DEFINITION_INSTANCE);
        // The stream is closed by try-with-resources; catalog entries are deleted while it is
        // being consumed.
        try (Stream<CatalogEntry> stream = catalogService.findByStreamIds(streamIds)) {
            List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            stream.forEach(catalogEntry -> {
                TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                if (Objects.nonNull(tableIdentifier)) {
                    tableIdentifiers.add(tableIdentifier);
                }
                // Restored indices are removed before the catalog entry itself, because
                // deleteRestoredIndices updates that entry's restore history.
                if (fullDelete) {
                    // we need to remove all indices which are restored
                    if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                        // Each id comes from this same history, so the lookup inside
                        // deleteRestoredIndices finds it.
                        catalogEntry.restoreHistory().forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                    }
                    catalogService.delete(catalogEntry);
                }
            });
            // One trigger for all streams, built after iteration so it holds every collected
            // identifier and the original streamIds list, which getProgress later matches through
            // data.stream_ids.
            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType("data-warehouse-delete-v1")
                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                    .data(DataLakeDeletionJob.Data.create(tableIdentifiers, from, to, fullDelete, streamIds))
                    .schedule(OnceJobSchedule.create())
                    .build());
        }
    }

    /**
     * findOrCreate returns the stored definition or creates it, so callers can rely on an id;
     * requireNonNull turns a null result into a NullPointerException at once.
     */
    private JobDefinitionDto getArchiveJobDefinition(JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(jobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Throws IllegalStateException when no archive index set is configured; getRestoredIndexName
     * needs it to build a name.
     */
    private IndexSet getArchiveIndexSet() {
        return archiveIndexSetProvider.get()
                .orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive restore."));
    }

    /**
     * Queues one one-time retrieval trigger per catalog entry that has a table identifier, all
     * sharing the same filter. Entries without an identifier and stream ids with no entry are
     * skipped without error.
     */
    public void scheduleArchiveRetrieval(Set<String> streamIds, DataLakeFilter dataLakeFilter) {
        // The license is checked before any definition lookup or catalog read, so an invalid
        // license creates nothing.
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }

        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeRetrievalJob.DEFINITION_INSTANCE);

        try (Stream<CatalogEntry> catalogStream = catalogService.findByStreamIds(streamIds)) {
            catalogStream
                    .filter(catalogEntry -> Objects.nonNull(catalogEntry.icebergTableIdentifier()))
                    .forEach(catalogEntry -> jobTriggerService.create(
                            JobTriggerDto.builder()
                                    .jobDefinitionType("data-warehouse-retrieval-v1")
                                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                                    .data(DataLakeRetrievalJob.Data.create(
                                            catalogEntry.icebergTableIdentifier(),
                                            catalogEntry.lastKnownStreamTitle(),
                                            catalogEntry.streamId(),
                                            dataLakeFilter
                                    ))
                                    .schedule(OnceJobSchedule.create())
                                    .build()
                    ));
        }
    }

    /**
     * Queues a one-time optimize job for a single stream. Zero or negative size and snapshot
     * counts are stored as null, so a call with (…, 0, 0, "") leaves all three options unset. The
     * duration uses ISO-8601 form, so "PT24H" becomes 24 hours, while "24h" is rethrown as
     * IllegalArgumentException.
     */
    public void scheduleDataOptimize(String streamId, String actionString, long targetFileSizeBytes, int retainLastNumSnapshots, String expireSnapshotsOlderThanString) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);

        var optionalCatalogEntry = catalogService.findByStreamId(streamId);

        // The stream must have a catalog entry; the lookup is done only as this check, since the
        // trigger stores just the stream id.
        if (optionalCatalogEntry.isEmpty()) {
            throw new IllegalStateException(org.graylog2.shared.utilities.StringUtils.f("No Data Lake catalog entry found for stream %s", streamId));
        }

        Duration expireSnapshotsOlderThan;
        if (!Strings.isNullOrEmpty(expireSnapshotsOlderThanString)) {
            try {
                expireSnapshotsOlderThan = Duration.parse(expireSnapshotsOlderThanString);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Couldn't parse duration", e);
            }
        } else {
            expireSnapshotsOlderThan = null;
        }

        // The action string is resolved after the duration, so an unparsable duration is reported
        // before anything about the action.
        DataLakeOptimizeJob.Action action = DataLakeOptimizeJob.Action.fromString(actionString);

        jobTriggerService.create(JobTriggerDto.builder()
                        .jobDefinitionType("data-warehouse-optimize-v1")
                        .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                        .data(DataLakeOptimizeJob.Data.builder()
                                .action(action)
                                .streamId(streamId)
                                .isScheduled(false)
                                .targetFileSizeBytes(targetFileSizeBytes > 0 ? targetFileSizeBytes : null)
                                .retainLastNumSnapshots(retainLastNumSnapshots > 0 ? retainLastNumSnapshots : null)
                                .expireSnapshotsOlderThan(expireSnapshotsOlderThan)
                                .build())
                        .schedule(OnceJobSchedule.create())
                        .build());
    }

    /**
     * Keeps a single recurring optimize trigger under a fixed id in line with the warehouse
     * config. With no active backend or the job disabled the trigger is deleted; otherwise it is
     * created or updated to run every configured interval over all streams with action ALL.
     */
    public void scheduleAutomaticOptimize(DataWarehouseConfig config) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);
        final String jobDefinitionId = Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null");
        // A fixed id ensures repeated calls address the same trigger instead of adding new ones.
        final String triggerId = "66cf617e78917f2a1d97ee6f";

        // Without an active backend or with the job disabled, the trigger is deleted.
        if (config.activeBackend() == null || !config.optimizeJobEnabled()) {
            LOG.info("Disable scheduling of the optimize job");
            jobTriggerService.delete(triggerId);
            return;
        }

        final Duration interval = config.optimizeJobInterval();
        // The first run is one interval from now in UTC; saturatedCast clamps seconds above
        // Integer.MAX_VALUE instead of letting them wrap. For a one-hour interval, nextTime is now
        // plus 3600 seconds.
        DateTime nextTime = DateTime.now(DateTimeZone.UTC).plusSeconds(Ints.saturatedCast(interval.toSeconds()));

        LOG.info("Enable scheduling of the optimize job with interval <{}>", interval);

        // Target file size comes from the warehouse config, while snapshot retention comes from
        // the Iceberg configuration; no stream id is set, so the job is not tied to one stream.
        DataLakeOptimizeJob.Data triggerData = DataLakeOptimizeJob.Data.builder()
                .action(DataLakeOptimizeJob.Action.ALL)
                .isScheduled(true)
                .targetFileSizeBytes(config.icebergTargetFileSize())
                .retainLastNumSnapshots(icebergConfiguration.retainLastNumSnapshots())
                .expireSnapshotsOlderThan(icebergConfiguration.expireSnapshotsOlderThan())
                .build();
        IntervalJobSchedule triggerSchedule = IntervalJobSchedule.builder()
                .interval(interval.toSeconds())
                .unit(TimeUnit.SECONDS)
                .build();

        var trigger = jobTriggerService.getOrCreate(JobTriggerDto.builder()
                .id(triggerId)
                .jobDefinitionType(jobDefinition.config().type())
                .jobDefinitionId(jobDefinitionId)
                .nextTime(nextTime)
                .data(triggerData)
                .schedule(triggerSchedule)
                .build());

        // Writes nextTime, data and schedule again so the stored trigger carries the current
        // config even when getOrCreate returned one created earlier.
        jobTriggerService.update(trigger.toBuilder()
                .nextTime(nextTime)
                .data(triggerData)
                .schedule(triggerSchedule)
                .build());
    }

    /**
     * Lists triggers of the three data lake job definitions as progress entries, optionally only
     * those for one stream. Triggers without data are skipped.
     */
    public List<DataLakeJobProgress> getProgress(@Nullable String restrictToStreamId) {
        final JobDefinitionDto retrievalJobDefinition = getArchiveJobDefinition(DataLakeRetrievalJob.DEFINITION_INSTANCE);
        final JobDefinitionDto deletionJobDefinition = getArchiveJobDefinition(DataLakeDeletionJob.DEFINITION_INSTANCE);
        final JobDefinitionDto optimizeJobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);

        Bson query = Filters.or(
                Filters.eq("job_definition_id", retrievalJobDefinition.id()),
                Filters.eq("job_definition_id", deletionJobDefinition.id()),
                Filters.eq("job_definition_id", optimizeJobDefinition.id()));

        if (Objects.nonNull(restrictToStreamId)) {
            // Retrieval and optimize payloads store a single data.stream_id while deletion
            // payloads store data.stream_ids, so both fields are matched.
            query = Filters.and(query, Filters.or(Filters.eq("data.stream_id", restrictToStreamId), Filters.eq("data.stream_ids", restrictToStreamId)));
        }

        try (Stream<JobTriggerDto> stream = jobTriggerService.streamByQuery(query)) {
            return stream
                    .filter(trigger -> trigger.data().isPresent())
                    .map(this::getDataLakeJobProgress)
                    .toList();
        }
    }

    /**
     * Maps a trigger's payload to progress by its concrete type. The start time falls back to
     * nextTime when the trigger has not yet fired. Any other payload type throws
     * IllegalStateException, which makes getProgress fail as a whole.
     */
    private DataLakeJobProgress getDataLakeJobProgress(JobTriggerDto trigger) {
        if (trigger.data().get() instanceof DataLakeRetrievalJob.Data data) {
            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.RESTORE,
                    null,
                    List.of(data.archiveName() + "." + data.streamId()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true,
                    List.of(data.streamId())
            );
        }

        if (trigger.data().get() instanceof DataLakeDeletionJob.Data data) {
            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.DELETE,
                    null,
                    getShortenedTableIdentifiers(data.tableIdentifiers()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true,
                    data.streamIds()
            );
        }

        if (trigger.data().get() instanceof DataLakeOptimizeJob.Data data) {
            // The name is looked up live from the catalog; a missing stream id or a stream no
            // longer in the catalog yields "unknown-stream".
            String streamName = data.streamId().flatMap(catalogService::findByStreamId)
                    .map(catalogEntry -> org.graylog2.shared.utilities.StringUtils.f("%s.%s", catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId()))
                    .orElse("unknown-stream");

            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.OPTIMIZE,
                    data.action().toString(),
                    data.streamId().isPresent() ? List.of(streamName) : List.of(),
                    Instant.now(),
                    Instant.now(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    !data.isScheduled(),
                    data.streamId().stream().toList()
            );
        }

        throw new IllegalStateException("Data Lake job with wrong definition found");
    }

    /**
     * Builds a unique base name from the archive name and the current epoch milliseconds, e.g.
     * "web" at 1234 gives "data-lake-web_1234", then lets indexTools derive the index name within
     * the archive index set.
     */
    public String getRestoredIndexName(String archiveName) {
        return indexTools.restoredIndexName("data-lake-" + archiveName + "_" + Instant.now().toEpochMilli(), getArchiveIndexSet());
    }

    /**
     * Cancels a trigger only when its id matches and its data type is one of the three data lake
     * job types; otherwise the query matches nothing.
     */
    public Optional<JobTriggerDto> cancelJob(String jobTriggerId) {
        Bson query = Filters.and(MongoUtils.idEq(jobTriggerId),
                Filters.or(
                        Filters.eq("data.type", "data-warehouse-retrieval-v1"),
                        Filters.eq("data.type", "data-warehouse-delete-v1"),
                        Filters.eq("data.type", "data-warehouse-optimize-v1")
                ));

        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Deletes the indices of one restore operation of a stream's archive and removes that
     * operation from the catalog. An unknown stream throws IllegalArgumentException.
     */
    public void deleteRestoredArchive(String streamId, String restoredOperationId) {
        Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);

        optionalCatalogEntry.ifPresentOrElse(catalogEntry -> deleteRestoredIndices(catalogEntry, restoredOperationId), () -> {
            throw new IllegalArgumentException("No existing archive found for stream id: " + streamId);
        });
    }

    /**
     * Returns all filter descriptions, without "associated_assets" when the security license is
     * not valid.
     */
    public List<FilterTypeInfo> getFilterableFields() {
        boolean hasValidSecurityLicense = securityLicenseChecker.hasValidLicense();

        // The map is copied so the removal below leaves FilterTypeInfo.ALL_FILTERS untouched; list
        // order follows the HashMap and is not fixed.
        Map<String, FilterTypeInfo> filterTypeInfoMap = new HashMap<>(FilterTypeInfo.ALL_FILTERS);
        if (!hasValidSecurityLicense) {
            filterTypeInfoMap.remove("associated_assets");
        }

        return new ArrayList<>(filterTypeInfoMap.values());
    }

    /**
     * Finds the first restore operation with the given id, deletes each of its indices that still
     * exists, then removes the operation from the stream's catalog entry. An unknown id throws
     * IllegalArgumentException before anything is deleted.
     */
    private void deleteRestoredIndices(CatalogEntry catalogEntry, String restoredOperationId) {
        Optional<CatalogEntry.RestoreOperation> restoreOperation = catalogEntry.restoreHistory()
                .stream()
                .filter(rh -> rh.id().equals(restoredOperationId))
                .findFirst();

        restoreOperation.ifPresentOrElse(operation -> {
            operation.restoreIndices().forEach(index -> {
                // Checking existence first lets already removed indices be skipped, so the catalog
                // record can still be cleared.
                if (indices.exists(index.indexName())) {
                    indices.delete(index.indexName());
                }
            });
            // Removal runs only after all index deletions, so a failed deletion leaves the
            // operation recorded.
            catalogService.removeRestoreOperation(catalogEntry.streamId(), operation);
        }, () -> {
            throw new IllegalArgumentException("No restore operation found with ID: " + restoredOperationId);
        });
    }
}
