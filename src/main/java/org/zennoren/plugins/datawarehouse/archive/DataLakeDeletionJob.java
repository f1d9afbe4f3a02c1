/*
 * Runs the scheduler job that removes Iceberg archive tables, either entirely or over a time
 * range, as listed in the trigger's data. execute() first requires an active catalog and trigger
 * data of type Data. It then takes a cluster lock, logs the request and hands the work to
 * deletionOperation, passing the context's progress reporter along. Lock contention turns into a
 * retry in five seconds. An IllegalArgumentException ends the trigger with ERROR, and success ends
 * it with no next time. The nested Config and Data classes are the Jackson/AutoValue payloads for
 * the job definition and the trigger, and both carry TYPE_NAME as their type.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataLakeRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This job takes a list of iceberg table-identifiers to be deleted.
 */
public class DataLakeDeletionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDeletionJob.class);
    /**
     * Used as the Jackson type name of both Config and Data, and written into their type property
     * by every builder path, so the annotation and the stored field agree.
     */
    public static final String TYPE_NAME = "data-warehouse-delete-v1";
    /**
     * Delay for re-running a trigger whose lock is held elsewhere: 5 s becomes retryIn(5000,
     * MILLISECONDS).
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    /**
     * Built-in job definition with a fixed id and an empty Config; its config carries only the
     * type.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("64a66741cb3275652764c832")
            .title("Data Lake Deletion Job")
            .description("Built-in job definition for Data Lake deletions.")
            .config(Config.builder().build())
            .build();

    private final DataLakeRuntimeService dataLakeRuntimeService;
    private final DataLakeDeletionOperation deletionOperation;
    /**
     * Each execute() creates its own lock service from this factory and closes it when the lock
     * block exits.
     */
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * Assisted-injection factory: the job definition is the only argument the caller supplies, and
     * the three services are injected.
     */
    public interface Factory extends Job.Factory<DataLakeDeletionJob> {
        @Override
        DataLakeDeletionJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataLakeDeletionJob(@Assisted JobDefinitionDto jobDefinition,
                               DataLakeRuntimeService dataLakeRuntimeService,
                               DataLakeDeletionOperation deletionOperation,
                               RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataLakeRuntimeService = dataLakeRuntimeService;
        this.deletionOperation = deletionOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();

        final Optional<IcebergCatalog> optionalActiveCatalog = dataLakeRuntimeService.activeCatalog();
        // A missing catalog is checked before the trigger data is read or any lock is taken, so
        // this path logs a warning and finishes the trigger with ERROR and no next time.
        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing deletion operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        final IcebergCatalog catalog = optionalActiveCatalog.get();

        // Absent trigger data raises a JobExecutionException that carries an error update for this
        // trigger.
        final Data data = (Data) trigger.data().map(d -> (Data) d).orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // try-with-resources closes the lock service on every exit from this block, including the
        // returns in the catch clauses.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // The resource is the class name, not the trigger or table, so every deletion trigger
            // contends for the same lock; the trigger id is passed with it to acquireAndKeepLock.
            final String resource = DataLakeDeletionJob.class.getCanonicalName();
            try {
                lockService.acquireAndKeepLock(resource, trigger.id());
                // Only the table part of each identifier is logged; for example, ns.a and ns.b
                // become "a, b", and an empty list gives "".
                final String archives = data.tableIdentifiers().stream().map(TableIdentifier::name).collect(Collectors.joining(", "));

                // The timestamps are nullable, so only the ranged branch formats them, rendered in
                // UTC.
                if (data.fullDelete()) {
                    LOG.info("Starting full deletion of archives <{}>", archives);
                } else {
                    LOG.info("Starting deletion of archives <{}> from {} to {}",
                            archives,
                            data.timestampFrom().atZone(ZoneOffset.UTC),
                            data.timestampTo().atZone(ZoneOffset.UTC));
                }
                // All five payload values are passed through unchanged, including the timestamps
                // on a full delete; ctx::updateProgress lets the operation report progress on this
                // trigger.
                deletionOperation.deleteArchive(
                        catalog,
                        data.tableIdentifiers(),
                        data.timestampFrom(),
                        data.timestampTo(),
                        data.fullDelete(),
                        ctx::updateProgress
                );
            } catch (AlreadyLockedException e) {
                // Thrown by acquireAndKeepLock when the shared resource is taken; the trigger is
                // rescheduled rather than failed.
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                return ctx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archives deletion failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }

        // Success ends the trigger without a next run time.
        return JobTriggerUpdate.withoutNextTime();
    }

    /**
     * Job-definition config with no properties beyond the type supplied by JobDefinitionConfig.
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
                return new AutoValue_DataLakeDeletionJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Re-sets the type before building, so a caller that set another type still gets
             * TYPE_NAME.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Trigger payload for one deletion request; unknown JSON properties are ignored when reading.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_TABLES = "tables";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_FULL_DELETE = "full_delete";
        private static final String FIELD_STREAM_IDS = "stream_ids";

        /**
         * Serialized as a list of strings through the converter; the builder setter applies the
         * reverse converter when reading.
         */
        @JsonSerialize(converter = TableIdentifierConverter.ToListOfStrings.class)
        @JsonProperty(FIELD_TABLES)
        public abstract List<TableIdentifier> tableIdentifiers();

        /**
         * Both bounds may be null, which is meant for full deletes, where execute() does not
         * format them.
         */
        @JsonProperty(FIELD_TIMESTAMP_FROM)
        @Nullable
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        @Nullable
        public abstract Instant timestampTo();

        @JsonProperty(FIELD_FULL_DELETE)
        public abstract boolean fullDelete();

        /**
         * The JSON builder defaults this to an empty list, so payloads without stream_ids still
         * deserialize.
         */
        @JsonProperty(FIELD_STREAM_IDS)
        public abstract List<String> streamIds();

        /**
         * streamIds is checked with requireNonNull, so null fails here with a NullPointerException
         * instead of inside the builder.
         */
        public static Data create(List<TableIdentifier> tableIdentifiers,
                                  @Nullable Instant timestampFrom,
                                  @Nullable Instant timestampTo,
                                  boolean fullDelete,
                                  List<String> streamIds) {
            return Data.builder()
                    .type(TYPE_NAME)
                    .tableIdentifiers(tableIdentifiers)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .fullDelete(fullDelete)
                    .streamIds(Objects.requireNonNull(streamIds))
                    .build();
        }

        /**
         * Unlike Builder.create(), this sets no defaults, so fullDelete and streamIds must be set
         * before build() or AutoValue rejects the missing properties.
         */
        public static Builder builder() {
            return new AutoValue_DataLakeDeletionJob_Data.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static DataLakeDeletionJob.Data.Builder create() {
                return new AutoValue_DataLakeDeletionJob_Data.Builder()
                        .fullDelete(false)
                        .type(TYPE_NAME)
                        .streamIds(List.of());// stream ids default to an empty list
            }

            /**
             * Reads the "tables" string list back into TableIdentifier objects.
             */
            @JsonDeserialize(converter = TableIdentifierConverter.FromListOfStrings.class)
            @JsonProperty(FIELD_TABLES)
            public abstract Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(@Nullable Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(@Nullable Instant timestampTo);

            @JsonProperty(FIELD_FULL_DELETE)
            public abstract Builder fullDelete(boolean fullDelete);

            @JsonProperty(FIELD_STREAM_IDS)
            public abstract Builder streamIds(List<String> streamIds);

            abstract Data autoBuild();

            /**
             * As in Config, the type is forced to TYPE_NAME before AutoValue builds the instance.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
