/*
 * Scheduler job that copies the rows of one data lake table that match a filter into a new search
 * index. execute checks for an active catalog and the trigger's Data, loads the table, derives the
 * index name from the archive name, and then calls retrieve. Only a completed retrieve leads to a
 * restore operation being added to the stream's catalog entry. retrieve plans the files first so
 * progress can be measured per file, checks each row against the Iceberg expression and the
 * in-memory filters, and sends rows to index in batches. A cancellation or any failure deletes the
 * index being written and ends the trigger without a next time.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.bson.types.ObjectId;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.Messages;
import org.joda.time.DateTime;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataLakeCatalogService;
import org.zennoren.plugins.datawarehouse.DataLakeRuntimeService;
import org.zennoren.plugins.datawarehouse.DataLakeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergReaderFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.InMemoryFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.fields.IcebergRecordToRowMapper;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the data of one data lake table that matches a filter back into the search cluster:
 * the matching rows, with all their fields, go into a new restored index of the archive index set,
 * and the stream's catalog entry gets a restore operation naming that index. A cancelled or failed
 * retrieval drops what it wrote.
 */
public class DataLakeRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetrievalJob.class);
    /**
     * Type name that ties the job definition config and the trigger data to this job in JSON.
     */
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";
    /**
     * Number of rows gathered before each bulk-index call.
     */
    static final int BATCH_SIZE = 500;

    /**
     * The definition's id is a constant, so every use of this definition carries the same id.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("64a66741cb3275652764c831")
            .title("Data Lake Retrieval Job")
            .description("Built-in job definition for Data Lake retrievals.")
            .config(Config.create())
            .build();

    private final DataLakeRuntimeService runtimeService;
    private final DataLakeService dataLakeService;
    private final DataLakeCatalogService catalogService;
    private final IcebergRecordToRowMapper recordToRowMapper;
    private final Messages messages;
    private final Indices indices;

    /**
     * Assisted-injection factory that takes the job definition, which the constructor does not
     * keep.
     */
    public interface Factory extends Job.Factory<DataLakeRetrievalJob> {
        @Override
        DataLakeRetrievalJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataLakeRetrievalJob(@Assisted JobDefinitionDto jobDefinition,
                                DataLakeRuntimeService runtimeService,
                                DataLakeService dataLakeService,
                                DataLakeCatalogService catalogService,
                                IcebergRecordToRowMapper recordToRowMapper,
                                Messages messages,
                                Indices indices) {
        this.runtimeService = runtimeService;
        this.dataLakeService = dataLakeService;
        this.catalogService = catalogService;
        this.recordToRowMapper = recordToRowMapper;
        this.messages = messages;
        this.indices = indices;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) {
        final Optional<IcebergCatalog> catalog = runtimeService.activeCatalog();
        // Without a catalog the table cannot be loaded, so the trigger ends in ERROR with no next
        // time.
        if (catalog.isEmpty()) {
            LOG.warn("No active catalog - retrieval trigger <{}> ends in ERROR", ctx.trigger().id());
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        // A trigger without data, or with data of another type, falls through to the ERROR return
        // at the end.
        if (ctx.trigger().data().orElse(null) instanceof Data data) {
            final String indexName;
            final Table table;
            try {
                table = catalog.get().loadTable(data.tableIdentifier());
                indexName = dataLakeService.getRestoredIndexName(data.archiveName());
            } catch (NoSuchTableException | IllegalStateException e) {
                LOG.warn("Retrieval of <{}> not possible: {}", data.table(), e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
            LOG.info("Retrieving data of <{}> from {} to {} into index <{}>", data.table(), data.timestampFrom(), data.timestampTo(), indexName);
            try {
                // retrieve returns false when the run is cancelled or the node is shutting down.
                // The partial index is then dropped and the trigger ends CANCELLED.
                if (!retrieve(ctx, table, data.filter(), indexName)) {
                    LOG.info("Retrieval into index <{}> cancelled", indexName);
                    indices.delete(indexName);
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("Retrieval into index <{}> failed", indexName, e);
                // Any failure while retrieving deletes the index, so no partial data stays behind.
                indices.delete(indexName);
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
            // Reached only after every file was read and the last batch was indexed. A fresh
            // ObjectId hex string identifies the restore operation.
            catalogService.addRestoreOperation(data.streamId(), new CatalogEntry.RestoreOperation(
                    new ObjectId().toHexString(), List.of(new CatalogEntry.RestoreIndex(indexName))));
            // Set explicitly because retrieve reports no progress when the plan has no files.
            ctx.updateProgress(100);
            return JobTriggerUpdate.withoutNextTime();
        }
        LOG.warn("Retrieval trigger <{}> has no retrieval data", ctx.trigger().id());
        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }

    /**
     * Writes the table's rows matching the filter into the index in batches, reporting progress by
     * files read.
     *
     * @return false if the run was cancelled or the node shuts down
     */
    private boolean retrieve(JobExecutionContext ctx, Table table, DataLakeFilter filter, String indexName) throws IOException {
        final Expression expression = filter.icebergFilter().toExpression();
        final Set<InMemoryFilter> inMemoryFilters = filter.inMemoryFilters();
        final List<FileScanTask> tasks = new ArrayList<>();
        // The plan is collected into a list first so its size is known for progress. The scan's
        // resources are closed before any file is read.
        try (CloseableIterable<FileScanTask> planned = table.newScan().filter(expression).planFiles()) {
            planned.forEach(tasks::add);
        }
        final List<Map<String, Object>> batch = new ArrayList<>();
        int filesRead = 0;
        for (FileScanTask task : tasks) {
            // Checked before each file, so a cancel takes effect only between files.
            if (ctx.isCancelled() || ctx.isShuttingDown()) {
                return false;
            }
            // The wrapper and evaluator are built per task from the task's own schema.
            final InternalRecordWrapper wrapper = new InternalRecordWrapper(task.schema().asStruct());
            // The scan filter prunes only by file metadata, so each row is checked against the
            // expression again.
            final Evaluator evaluator = new Evaluator(task.schema().asStruct(), expression);
            try (CloseableIterable<GenericRecord> records = IcebergReaderFactory.openIcebergFile(table, task.schema(), task)) {
                for (GenericRecord record : records) {
                    // A row must pass both the Iceberg expression and the in-memory filters, which
                    // are combined with the filter's operator.
                    if (evaluator.eval(wrapper.wrap(record)) && InMemoryFilter.matches(record, inMemoryFilters, filter.operator())) {
                        batch.add(toDocument(recordToRowMapper.map(record, true, List.of()).dataWarehouseMessage()));
                        // Flushing at 500 rows bounds memory. index clears the batch after writing
                        // it.
                        if (batch.size() >= BATCH_SIZE) {
                            index(indexName, batch);
                        }
                    }
                }
            }
            // Progress counts files, not rows: with 4 files it goes 25, 50, 75, 100, whatever
            // their sizes.
            ctx.updateProgress(++filesRead * 100 / tasks.size());
        }
        // Writes the rest of the last batch, which may hold fewer than 500 rows or none.
        index(indexName, batch);
        return true;
    }

    /**
     * A message document: the row's id as "_id", its timestamp as a date, the other fields as they are.
     */
    private static Map<String, Object> toDocument(Map<String, Object> row) {
        final Map<String, Object> document = new LinkedHashMap<>();
        row.forEach((name, value) -> {
            // The id column becomes the document's _id and is not also stored as a field.
            if (name.equals(IcebergTableProvider.ID)) {
                document.put("_id", value);
            } else {
                // Joda DateTime values become java.util.Date. All other values are copied
                // unchanged.
                document.put(name, value instanceof DateTime dateTime ? dateTime.toDate() : value);
            }
        });
        return document;
    }

    private void index(String indexName, List<Map<String, Object>> batch) {
        // Skips the bulk call for an empty final batch.
        if (batch.isEmpty()) {
            return;
        }
        // A copy is handed over because the batch list is cleared and reused afterwards.
        final IndexingResults results = messages.bulkIndex(indexName, List.copyOf(batch));
        // Failed documents are only logged, with the count and the first error. The retrieval goes
        // on and still counts as successful.
        if (!results.errors().isEmpty()) {
            LOG.warn("{} of {} retrieved messages not written to index <{}>, first: {}", results.errors().size(), batch.size(),
                    indexName, results.errors().get(0).errorMessage());
        }
        batch.clear();
    }

    @JsonTypeName(TYPE_NAME)
    public record Config(@JsonProperty("type") String type) implements JobDefinitionConfig {
        public static Config create() {
            return new Config(TYPE_NAME);
        }
    }

    /**
     * One retrieval: the table, the stream it belongs to (its title as the archive name) and the
     * filter of the data to bring back. The table is kept in its dotted string form.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Data(@JsonProperty("type") String type,
                       @JsonProperty("table") String table,
                       @JsonProperty("archive_name") String archiveName,
                       @JsonProperty("stream_id") String streamId,
                       @JsonProperty("filter") DataLakeFilter filter) implements JobTriggerData {

        public static Data create(TableIdentifier tableIdentifier, String archiveName, String streamId, DataLakeFilter filter) {
            // The identifier is stored in its string form, which tableIdentifier parses back.
            return new Data(TYPE_NAME, tableIdentifier.toString(), archiveName, streamId, filter);
        }

        public TableIdentifier tableIdentifier() {
            return TableIdentifier.parse(table);
        }

        /**
         * The time range comes from the filter and is not stored separately.
         */
        public Instant timestampFrom() {
            return filter.from();
        }

        public Instant timestampTo() {
            return filter.to();
        }
    }
}
