/*
 * Runs Iceberg maintenance as a scheduler job: it compacts data files, expires snapshots, or does
 * both for one stream's catalog entry or for every entry. execute() reads the trigger data and
 * requires an active catalog and backend. It then walks the entries, checking for cancellation
 * before each one, takes a per-table cluster lock and runs the selected operations with overrides
 * from the trigger or defaults from the configuration. The isScheduled flag decides every outcome:
 * scheduled triggers keep their schedule or retry later, while manual ones end with COMPLETE,
 * ERROR or CANCELLED. Failures raise a warning through the notification service, and a run that
 * finishes the loop resolves it.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.Iterables;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataLakeCatalogService;
import org.zennoren.plugins.datawarehouse.DataLakeNotificationService;
import org.zennoren.plugins.datawarehouse.DataLakeRuntimeService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergActionCancelledException;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeOptimizeJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeOptimizeJob.class);
    /**
     * Jackson type name of Config and Data, forced into their type property by their builders.
     */
    public static final String TYPE_NAME = "data-warehouse-optimize-v1";
    public static final String INTERNAL_TRIGGER_ID = "66cf617e78917f2a1d97ee6f";

    public enum Action {
        @JsonProperty("compact-data-files")
        COMPACT_DATA_FILES,
        @JsonProperty("expire-snapshots")
        EXPIRE_SNAPSHOTS,
        @JsonProperty("all")
        ALL;

        /**
         * Matching is exact and case-sensitive: "all" gives ALL, but "All" throws
         * IllegalArgumentException, and a null value makes the switch throw a
         * NullPointerException.
         */
        public static Action fromString(String value) {
            return switch (value) {
                case "compact-data-files" -> COMPACT_DATA_FILES;
                case "expire-snapshots" -> EXPIRE_SNAPSHOTS;
                case "all" -> ALL;
                default -> throw new IllegalArgumentException("Unexpected value: " + value);
            };
        }

        /**
         * True when the receiver equals other or is ALL: ALL.isThisOrAll(COMPACT_DATA_FILES) is
         * true, while COMPACT_DATA_FILES.isThisOrAll(ALL) and
         * EXPIRE_SNAPSHOTS.isThisOrAll(COMPACT_DATA_FILES) are false.
         */
        public boolean isThisOrAll(Action other) {
            return this == other || this == ALL;
        }

        /**
         * Gives the same strings as the JSON names, so log lines show "compact-data-files" rather
         * than the constant name.
         */
        @Override
        public String toString() {
            return switch (this) {
                case COMPACT_DATA_FILES -> "compact-data-files";
                case EXPIRE_SNAPSHOTS -> "expire-snapshots";
                case ALL -> "all";
            };
        }
    }

    /**
     * Built-in job definition with a fixed id and an empty Config.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66b0af2b3814037463c193fe")
            .title("Data Lake Optimization Job")
            .description("Built-in job definition for Iceberg table optimizations.")
            .config(Config.builder().build())
            .build();

    private final DataLakeBackendService backendService;
    private final DataLakeCatalogService catalogService;
    private final DataLakeRuntimeService runtimeService;
    private final DataLakeNotificationService notificationService;
    /**
     * Supplies the snapshot-expiry defaults; the compaction defaults come from the
     * DataWarehouseConfig read in each execute().
     */
    private final DataLakeIcebergConfiguration icebergConfiguration;

    private final DataLakeOptimizeOperation optimizeOperation;
    private final RefreshingLockService.Factory lockServiceFactory;

    public interface Factory extends Job.Factory<DataLakeOptimizeJob> {
        @Override
        DataLakeOptimizeJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataLakeOptimizeJob(@Assisted JobDefinitionDto jobDefinition,
                               DataLakeBackendService backendService,
                               DataLakeCatalogService catalogService,
                               DataLakeRuntimeService runtimeService,
                               DataLakeNotificationService notificationService,
                               DataLakeIcebergConfiguration icebergConfiguration,
                               DataLakeOptimizeOperation optimizeOperation,
                               RefreshingLockService.Factory lockServiceFactory) {
        this.backendService = backendService;
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
        this.notificationService = notificationService;
        this.icebergConfiguration = icebergConfiguration;
        this.optimizeOperation = optimizeOperation;
        this.lockServiceFactory = lockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // Missing trigger data throws IllegalStateException outside the main try block, so it
        // bypasses the notification and retry handling below.
        final Data data = (Data) ctx.trigger().data().map(d -> (Data) d).orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        final Action action = data.action();
        final boolean isScheduled = data.isScheduled();

        final Optional<IcebergCatalog> optionalCatalog = runtimeService.activeCatalog();
        // A missing catalog raises a notification warning; a scheduled trigger simply keeps its
        // schedule, and a manual one ends as COMPLETE, not ERROR.
        if (optionalCatalog.isEmpty()) {
            var msg = "No active Data Lake catalog found. Not running optimization.";
            LOG.warn(msg);
            notificationService.optimizationWarning(msg);
            return isScheduled ?
                    ctx.jobTriggerUpdates().scheduleNextExecution() :
                    JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }

        // Read on every execution, so backend and sizing changes apply from the next run on.
        final DataWarehouseConfig dwhConfig = backendService.getConfig();

        // Same outcome as the missing-catalog case, but only logged, without a notification.
        if (dwhConfig.activeBackend() == null) {
            LOG.warn("No active Data Lake backend configured. Not running optimization.");
            return isScheduled ?
                    ctx.jobTriggerUpdates().scheduleNextExecution() :
                    JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }

        final IcebergCatalog catalog = optionalCatalog.get();

        // Catches whatever the per-entry handlers let through, such as the unhandled-action error
        // or failures inside the operations, and turns it into a notification plus a retry or a
        // thrown exception.
        try {
            for (var catalogEntry : getAffectedCatalogEntries(data)) {

                final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();

                // Cancellation is polled only between entries, before the table-id check; within
                // an entry it is seen only through IcebergActionCancelledException.
                if (ctx.isCancelled() || ctx.isShuttingDown()) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                }

                // Entries without an Iceberg table identifier are skipped, with no lock and no
                // status change.
                if (tableIdentifier == null) continue;

                // Each table gets its own lock, for example on "iceberg-optimize:ns.tbl", so
                // different tables can be optimized in parallel; a random UUID is passed as the
                // second argument, and the lock service is closed before the next entry.
                try (final RefreshingLockService lockService = lockServiceFactory.create()) {
                    var lockResource = StringUtils.f("iceberg-optimize:%s", catalogEntry.icebergTableIdentifier());
                    lockService.acquireAndKeepLock(lockResource, UUID.randomUUID().toString());
                    LOG.info("Starting optimization action <{}> for stream <{}/{}> (lock-resource={})",
                            action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId(), lockResource);

                    // Guards against an Action that neither branch accepts; with the three current
                    // constants, at least one branch runs.
                    boolean isHandled = false;
                    // Compaction resets progress to 0, loads the table afresh and uses the
                    // trigger's target_file_size_bytes if present, otherwise
                    // dwhConfig.icebergTargetFileSize().
                    if (action.isThisOrAll(Action.COMPACT_DATA_FILES)) {
                        isHandled = true;

                        ctx.updateProgress(0);
                        optimizeOperation.compactDataFiles(
                                ctx,
                                catalog.loadTable(tableIdentifier),
                                data.targetFileSizeBytes().orElse(dwhConfig.icebergTargetFileSize()),
                                dwhConfig.optimizeMaxConcurrentFileGroupRewrites()
                        );
                    }

                    // With ALL, expiry runs after compaction on the same table and resets progress
                    // to 0 again; the age and retain-count overrides fall back to
                    // icebergConfiguration.
                    if (action.isThisOrAll(Action.EXPIRE_SNAPSHOTS)) {
                        isHandled = true;

                        ctx.updateProgress(0);
                        optimizeOperation.expireSnapshots(
                                ctx,
                                catalog,
                                tableIdentifier,
                                data.expireSnapshotsOlderThan().orElse(icebergConfiguration.expireSnapshotsOlderThan()),
                                data.retainLastNumSnapshots().orElse(icebergConfiguration.retainLastNumSnapshots())
                        );
                    }

                    if (!isHandled) {
                        throw new IllegalArgumentException("Unhandled action: " + action);
                    }
                } catch (IcebergActionCancelledException ignored) {
                    // the action was cancelled, so stop processing further entries
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                } catch (NoSuchTableException e) {
                    LOG.warn("Skipping optimization for missing table <{}>", tableIdentifier, e);
                    if (!isScheduled) return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                } catch (AlreadyLockedException e) {
                    LOG.warn("Skipping optimization for table <{}> because an optimization process is already running for it", tableIdentifier, e);
                    if (!isScheduled) return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                }
            }
        } catch (Exception e) {
            notificationService.optimizationWarning(StringUtils.f("Iceberg optimization failed with message: %s", e.getMessage()));
            if (isScheduled) {
                LOG.error("Optimization failed", e);
                return ctx.jobTriggerUpdates().retryIn(5L, TimeUnit.MINUTES);
            } else {
                throw new JobExecutionException("Optimization failed", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
            }
        }

        // Reached only when the loop finishes without returning, which for scheduled runs includes
        // entries skipped as missing or locked.
        notificationService.resolveOptimizationWarning();

        // Both scheduled and manual runs that reach the end return scheduleNextExecution().
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Logs the entry where cancellation was noticed; a scheduled trigger keeps its schedule, and a
     * manual one ends as CANCELLED.
     */
    private JobTriggerUpdate getCancelledJobTriggerUpdate(JobExecutionContext ctx, boolean isScheduled, Action action, CatalogEntry catalogEntry) {
        LOG.info("Optimization action <{}> for stream <{}/{}> was cancelled by a user", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId());
        return isScheduled ?
                ctx.jobTriggerUpdates().scheduleNextExecution() :
                JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
    }

    /**
     * A found stream entry is wrapped into a one-element Iterable through List.of and
     * Iterables.concat; with no stream id, or with an id that catalogService does not find, find()
     * supplies every entry.
     */
    private Iterable<CatalogEntry> getAffectedCatalogEntries(Data data) {
        return data.streamId()
                .flatMap(catalogService::findByStreamId)
                .map(List::of)
                .map(Iterables::concat)
                .orElseGet(catalogService::find);
    }

    /**
     * Job-definition config with no properties of its own beyond the type.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeOptimizeJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Forces TYPE_NAME as the type before the AutoValue build.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Trigger payload: the action, the scheduled flag, an optional stream scope and optional
     * overrides; unknown JSON properties are ignored.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_ACTION = "action";
        private static final String FIELD_IS_SCHEDULED = "is_scheduled";
        private static final String FIELD_STREAM_ID = "stream_id";
        private static final String FIELD_TARGET_FILE_SIZE_BYTES = "target_file_size_bytes";
        private static final String FIELD_RETAIN_LAST_NUM_SNAPSHOTS = "retain_last_num_snapshots";
        private static final String FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN = "expire_snapshots_older_than";

        @JsonProperty(FIELD_ACTION)
        public abstract Action action();

        /**
         * Decides every outcome in execute(): reschedule or retry when true, a terminal status or
         * exception when false.
         */
        @JsonProperty(FIELD_IS_SCHEDULED)
        public abstract boolean isScheduled();

        /**
         * When empty, the run covers every catalog entry.
         */
        @JsonProperty(FIELD_STREAM_ID)
        public abstract Optional<String> streamId();

        /**
         * Each empty override falls back to configuration: the target file size to dwhConfig, and
         * the retain count and expiry age to icebergConfiguration.
         */
        @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
        public abstract Optional<Long> targetFileSizeBytes();

        @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
        public abstract Optional<Integer> retainLastNumSnapshots();

        @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
        public abstract Optional<Duration> expireSnapshotsOlderThan();

        /**
         * Goes through create(), so the type and isScheduled=false defaults apply here as well as
         * for JSON.
         */
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeOptimizeJob_Data.Builder()
                        .type(TYPE_NAME)
                        .isScheduled(false);
            }

            @JsonProperty(FIELD_ACTION)
            public abstract Builder action(Action action);

            @JsonProperty(FIELD_IS_SCHEDULED)
            public abstract Builder isScheduled(boolean isScheduled);

            /**
             * These nullable setters accept null for the Optional properties, leaving them empty,
             * so JSON nulls and absent fields behave alike.
             */
            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(@Nullable String streamId);

            @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
            public abstract Builder targetFileSizeBytes(@Nullable Long targetFileSizeBytes);

            @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
            public abstract Builder retainLastNumSnapshots(@Nullable Integer retainLastNumSnapshots);

            @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
            public abstract Builder expireSnapshotsOlderThan(@Nullable Duration expireSnapshotsOlderThan);

            abstract Data autoBuild();

            /**
             * Re-sets the type so every built Data carries TYPE_NAME.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
