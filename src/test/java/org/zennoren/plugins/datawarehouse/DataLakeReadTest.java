/*
 * Each test builds its own stream through streamWithFiles. It writes Parquet files straight into
 * the stream's Iceberg table on the backend that activateBackend set up once for the class, and
 * links the table in the catalog. The tests then read those rows in several ways: a retrieval job
 * restoring into an index, size estimates per stream, single-message and paged previews through
 * the native table-scan service and its decorators, and paging across files and timeouts. The
 * static backend id is shared by all tests and removed in deactivateBackend after the catalog rows
 * that refer to it.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.ws.rs.InternalServerErrorException;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.FileAppender;
import org.apache.iceberg.io.OutputFile;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeStreamTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.query.fields.IcebergRecordToRowMapper;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeMessage;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.MultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.servicedecorators.DataLakeQueryServiceDecoratorFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataLakePreviewFilterExpressionCreator;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.FileScanTaskUtils;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.PageMerger;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigEnableRequest;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.zennoren.plugins.datawarehouse.rest.DataLakeResource;
import org.zennoren.plugins.datawarehouse.rest.RetrievalBulkRequest;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

/** Retrieval, size estimates and previews read the rows of a stream's table on an active folder backend. */
class DataLakeReadTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Three instants a minute apart: T1, then T2 at +60 s, then T3 at +120 s.
     */
    private static final Instant T1 = Instant.parse("2024-01-10T10:00:00Z"), T2 = T1.plusSeconds(60), T3 = T1.plusSeconds(120);
    /**
     * January window ending on the 31st, so the February file falls outside it.
     */
    private static final String JAN = "from=2024-01-01T00:00:00Z&to=2024-01-31T00:00:00Z";
    private static final Query QUERY = new Query("lake-query", Set.of(new IcebergRowsList("rows")));
    /**
     * Set once in activateBackend and read by streamWithFiles and the cleanup.
     */
    private static String backend;

    @BeforeAll
    static void activateBackend() throws Exception {
        TestServer.get();
        backend = backends().saveBackend(DataLakeBackendConfig.builder().title("read-" + UUID.randomUUID())
                .settings(FSBackendSettingsDTO.builder().outputPath(Files.createTempDirectory("lake").toString()).build()).build()).id();
        backends().writeConfig(new DataWarehouseConfig(backend));
        settle(() -> runtime().activeCatalog().isPresent());
    }

    @AfterAll
    static void deactivateBackend() throws Exception {
        // Catalog entries of this backend are deleted before it is deactivated and removed.
        collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(Filters.eq("backend_id", backend));
        backends().writeConfig(new DataWarehouseConfig(null));
        settle(() -> runtime().activeCatalog().isEmpty());
        backends().deleteBackend(backend);
    }

    @Test
    void retrievalWritesMatchingRowsIntoARestoredIndexThatCanBeDeleted() throws Exception {
        assertEquals(402, call("POST", "data_warehouse/jobs/retrieve?" + JAN, "{\"stream_ids\":[\"s\"]}", ADMIN).statusCode());
        assertEquals(402, call("POST", "data_warehouse/jobs/retrieve_messages_by_id",
                "{\"stream_id\":\"s\",\"messages\":[{\"id\":\"m\",\"timestamp\":\"2024-01-01T00:00:00.000Z\"}]}", ADMIN).statusCode());
        final String stream = streamWithFiles();
        final DataLakeResource resource = injector().getInstance(DataLakeResource.class);
        // Calling the resource directly, as the admin, does not give 402. It raises an
        // InternalServerErrorException whose message names the expired license, for both the range
        // and the by-id request.
        assertTrue(assertThrows(InternalServerErrorException.class, () -> TestServer.as(ADMIN, () -> resource.retrieve(
                new RetrievalBulkRequest(Set.of(stream), IcebergFilter.InclusionType.BOTH, Optional.empty(), Optional.empty()),
                "2024-01-01T00:00:00Z", "2024-01-31T00:00:00Z"))).getMessage().contains("your enterprise license expired"));
        assertTrue(assertThrows(InternalServerErrorException.class, () -> TestServer.as(ADMIN, () -> resource.retrieve(
                new MultipleMessagesRetrievalRequest(stream, List.of(new DataLakeMessage("a", new DateTime(T1.toEpochMilli(), DateTimeZone.UTC)))))))
                .getMessage().contains("your enterprise license expired"));

        // The job definition must exist before a trigger can point at its id.
        injector().getInstance(DBJobDefinitionService.class).findOrCreate(DataLakeRetrievalJob.DEFINITION_INSTANCE);
        // The filter runs from T1 to T3 with inclusion FROM and source equal to "web". Of x, a, b,
        // c, d and e, only a and c remain: x is a month early, b is "db", and d and e at T3 are
        // left out under FROM.
        final JobTriggerDto trigger = injector().getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataLakeRetrievalJob.TYPE_NAME).jobDefinitionId(DataLakeRetrievalJob.DEFINITION_INSTANCE.id())
                .schedule(OnceJobSchedule.create()).data(DataLakeRetrievalJob.Data.create(IcebergTableProvider.tableIdentifier(stream), "Web Logs",
                        stream, DataLakeFilterFactory.create(T1, T3, IcebergFilter.InclusionType.FROM, Set.of(new RetrievalFilter("source", "web")),
                                RetrievalFilter.Operator.AND))).build());
        // The retrieval runs on the scheduler, so the test polls the trigger until it is COMPLETE.
        await(() -> "COMPLETE".equals(collection("scheduler_triggers").find(Filters.eq("_id", new ObjectId(trigger.id()))).first().getString("status")));
        final List<Document> history = entry(stream).getList("restore_history", Document.class);
        assertEquals(1, history.size());
        // One restore operation with its index recorded in the stream's restore history.
        final String index = history.get(0).getList("restore_indices", Document.class).get(0).getString("index_name");
        // The index name carries the table title "Web Logs" as "web_logs".
        assertTrue(index.startsWith("restored-archive_data-lake-web_logs_"), index);
        final List<Document> restored = collection(index).find().sort(new Document("_id", 1)).into(new ArrayList<>());
        assertEquals(List.of("a", "c"), restored.stream().map(d -> d.getString("_id")).toList());
        // The row's timestamp T1 becomes a date field, and "message" comes from the row's fields
        // JSON.
        assertEquals(Date.from(T1), restored.get(0).getDate("timestamp"));
        assertEquals("hello a", restored.get(0).getString("message"));

        final String op = history.get(0).getString("id");
        // A wrong stream or a wrong operation id fails with some error status, so only >= 400 is
        // checked.
        assertTrue(call("DELETE", "data_warehouse/archive/unknown-stream/retrieved/" + op).statusCode() >= 400);
        assertTrue(call("DELETE", "data_warehouse/archive/" + stream + "/retrieved/unknown-op").statusCode() >= 400);
        // Deleting the operation drops the restored index collection and empties the restore
        // history.
        assertEquals(204, call("DELETE", "data_warehouse/archive/" + stream + "/retrieved/" + op).statusCode());
        assertTrue(TestServer.database().listCollectionNames().into(new ArrayList<>()).stream().noneMatch(index::equals));
        assertEquals(List.of(), entry(stream).getList("restore_history", Document.class));
    }

    @Test
    void sizeEstimateCountsTheRowsAndBytesOfEachReadableStreamsFilesInRange() throws Exception {
        final String stream = streamWithFiles(), hidden = streamWithFiles(), user = "estimator-" + UUID.randomUUID();
        // The user may read only the first stream. The hidden one is requested too, but must not
        // be estimated.
        TestServer.createUser(user, "Estimator", user + "@example.org", List.of("data_lake_archive:restore", "streams:read:" + stream));
        // Without stream_ids the request is refused, and so are unparseable from/to values.
        assertEquals(400, call("POST", "data_warehouse/size_estimate?" + JAN, "[]", user).statusCode());
        assertEquals(400, call("POST", "data_warehouse/size_estimate?stream_ids=" + stream + "&from=yesterday&to=today", "[]", user).statusCode());

        final JsonNode estimate = MAPPER.readTree(call("POST", "data_warehouse/size_estimate?stream_ids=" + stream + "," + hidden + "&" + JAN, "[]", user).body());
        // The expected size is the sum of the byte sizes of the first and second files, since the
        // February file is outside the window.
        final List<DataFile> inRange = StreamSupport.stream(runtime().activeCatalog().orElseThrow()
                        .loadTable(IcebergTableProvider.tableIdentifier(stream)).newScan().planFiles().spliterator(), false)
                .map(task -> task.file()).filter(file -> !file.path().toString().contains("february")).toList();
        final JsonNode own = estimate.get("estimates").get(stream);
        assertEquals(1, estimate.get("estimates").size());
        // Whole files are counted: 4 rows in the first file, including x from December, plus 2 in
        // the second gives 6.
        assertEquals(6, own.get("rows").asLong());
        assertEquals(inRange.stream().mapToLong(DataFile::fileSizeInBytes).sum(), own.get("size").asLong());
        // With one readable stream, the total equals that stream's size.
        assertEquals(own.get("size").asLong(), estimate.get("total_size").asLong());
    }

    @Test
    void previewsGiveOneMessageAndFilteredPagesStoredAsTheUsersActiveQuery() throws Exception {
        assertEquals(402, call("POST", "data_warehouse/query/single_message", "{\"stream_id\":\"s\"}", ADMIN).statusCode());
        final String stream = streamWithFiles(), user = "previewer-" + UUID.randomUUID();
        TestServer.createUser(user, "Previewer", user + "@example.org", List.of());
        final DataLakeNativeIcebergTableScanQueryService service = injector().getInstance(DataLakeNativeIcebergTableScanQueryService.class);

        // A single-message preview finds b by id and timestamp. It returns every field, with the
        // fields JSON expanded into message and level.
        final DataLakeQueryResult single = service.query(new SingleMessageQueryRequest(stream, "b", new DateTime(T1.toEpochMilli(), DateTimeZone.UTC), null));
        assertEquals(SearchJobStatus.DONE, single.status());
        assertEquals(Map.of("id", "b", "timestamp", new DateTime(T1.toEpochMilli(), DateTimeZone.UTC), "source", "db",
                "streams", List.of(stream), "message", "hello b", "level", 3), single.rows().get(0).dataWarehouseMessage());
        // An unknown stream raises NotFoundException instead of giving an empty result.
        assertThrows(NotFoundException.class, () -> service.query(new SingleMessageQueryRequest("no-stream", "b", DateTime.now(), null)));

        final SearchJob job = searchJob(user);
        // The request allows 2 rows, filters source "web" from T1 to Jan 31 and selects "source",
        // so it returns a and c with only id, timestamp and source.
        final DataLakeQueryResult first = decorated(service).query(request(stream, 2, null, null), job, QUERY, "rows");
        assertEquals(List.of("a", "c"), ids(first.rows()));
        assertEquals(List.of("id", "timestamp", "source"), List.copyOf(first.rows().get(0).dataWarehouseMessage().keySet()));
        // The first and second files match the filter and the February file does not. Only the
        // first is opened: it fills the page with a and c, and the second file's rows at T3 all
        // come after c.
        assertEquals(2, first.stats().filesMatchingFilterExpression());
        assertEquals(1, first.stats().filesOpened());
        // The decorated service stores the job state, which ends as DONE.
        assertEquals(SearchJobStatus.DONE, states().get(job.getSearchJobIdentifier().id()).orElseThrow().status());
        // The stored result is the user's active query: page 2 at 1 per page holds c.
        final JsonNode page = MAPPER.readTree(call("GET", "data_warehouse/query/active_query?page=2&per_page=1", null, user).body());
        assertEquals(job.getSearchJobIdentifier().id(), page.get("id").asText());
        assertEquals("c", page.get("result").get("search_types").get("rows").get("messages").get(0).get("message").get("id").asText());

        // SearchAfter takes the timestamp in microseconds (T2 millis x 1000) with the id c. The
        // next rows are d and e, and the limit of 5 is not reached because f is out of range.
        final SearchAfter after = new SearchAfter(T2.toEpochMilli() * 1000, "c");
        assertEquals(List.of("d", "e"), ids(decorated(service).query(request(stream, 5, null, after), searchJob(user), QUERY, "rows").rows()));
    }

    @Test
    void aPageReadsTheLaterFilesThatCanHoldARowBeforeItsLast() throws Exception {
        final String stream = streamWithFiles();
        // A later file holds l at T1+30s, between a and c.
        append(injector().getInstance(IcebergTableProvider.class).getOrCreate(runtime().activeCatalog().orElseThrow(), stream),
                "late", record(stream, "l", T1.plusSeconds(30), "web"));
        final DataLakeNativeIcebergTableScanQueryService service = injector().getInstance(DataLakeNativeIcebergTableScanQueryService.class);
        // Although it was appended last, the late file must be read, because l sorts before c. The
        // 2-row page is therefore a and l.
        assertEquals(List.of("a", "l"), ids(service.query(request(stream, 2, null, null), searchJob("late"), QUERY, "rows").rows()));
    }

    @Test
    void aTimedOutQueryKeepsItsRowsAndPartialRowsAreStoredWhileItRuns() throws Exception {
        final List<DataLakeRow> page = List.of(row("b", T2)), next = List.of(row("z", T1), row("a", T2));
        // Merging the page [b@T2] with [z@T1, a@T2] under the row comparator with limit 2 gives z
        // then a. At equal timestamps a sorts before b, and b falls off.
        assertEquals(List.of("z", "a"), ids(new PageMerger().mergeSortAndLimitPages(page, next, new FileScanTaskUtils().getRowComparator(), 2)));

        final String stream = streamWithFiles();
        final List<List<String>> storedWhileMapping = new ArrayList<>();
        final String owner = "slow-" + UUID.randomUUID();
        final SearchJob job = searchJob(owner), rerun = searchJob(owner);
        // A one-element list lets the anonymous mapper see which job is current. The test swaps in
        // the rerun job later.
        final List<SearchJob> running = new ArrayList<>(List.of(job));
        final IcebergRecordToRowMapper slow = new IcebergRecordToRowMapper(new ObjectMapper()) {
            @Override
            public DataLakeRow map(Record record, boolean extractAllFields, List<String> selectedFields) {
                // Before mapping each row, the mapper records what the current job has stored so
                // far. Each row then takes 700 ms, which makes the query slow enough to time out.
                storedWhileMapping.add(storedIds(running.get(0).getSearchJobIdentifier().id()));
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.map(record, extractAllFields, selectedFields);
            }
        };
        final DataLakeNativeIcebergTableScanQueryService service = new DataLakeNativeIcebergTableScanQueryService(
                injector().getInstance(DataLakeStreamTableProvider.class), slow, new FileScanTaskUtils(), new DataLakePreviewFilterExpressionCreator(),
                new PageMerger(), injector().getInstance(QueryProgressListenerFactory.class), Duration.ofMinutes(1));

        // With a timeout of 1 in the request, the query stops early but keeps the rows it already
        // has.
        final DataLakeQueryResult timedOut = decorated(service).query(request(stream, 10, 1L, null), job, QUERY, "rows");
        assertEquals(SearchJobStatus.TIMEOUT, timedOut.status());
        assertEquals(List.of("a", "c"), ids(timedOut.rows()));
        // TIMEOUT is both returned and stored for the job, with stored rows a and c.
        assertEquals(SearchJobStatus.TIMEOUT, states().get(job.getSearchJobIdentifier().id()).orElseThrow().status());
        assertEquals(List.of("a", "c"), storedIds(job.getSearchJobIdentifier().id()));

        storedWhileMapping.clear();
        running.set(0, rerun);
        // Without a timeout, the rerun reads all four web rows in range.
        assertEquals(List.of("a", "c", "d", "e"), ids(decorated(service).query(request(stream, 10, null, null), rerun, QUERY, "rows").rows()));
        // One snapshot per mapped row: nothing stored while the first file's two rows are mapped,
        // then a and c stored before each row of the second file. Partial results are saved
        // between files.
        assertEquals(List.of(List.of(), List.of(), List.of("a", "c"), List.of("a", "c")), storedWhileMapping);
    }

    /**
     * A stream with an archiving configuration and its table: a first file (x web, a month before T1; a web and b db
     * at T1; c web at T2), a second one (d and e, web, at T3) and a February one (f).
     */
    private static String streamWithFiles() throws Exception {
        final String stream = "stream-" + UUID.randomUUID().toString().substring(0, 8);
        // Enabling archiving creates the catalog entry asynchronously, so the next line waits for
        // it.
        injector().getInstance(DataLakeConfigurationService.class).enable(id -> true, new DataLakeConfigEnableRequest(List.of(stream), true));
        await(() -> entry(stream) != null);
        final Table table = injector().getInstance(IcebergTableProvider.class).getOrCreate(runtime().activeCatalog().orElseThrow(), stream);
        append(table, "first", record(stream, "x", T1.minus(Duration.ofDays(30)), "web"), record(stream, "a", T1, "web"),
                record(stream, "b", T1, "db"), record(stream, "c", T2, "web"));
        append(table, "second", record(stream, "d", T3, "web"), record(stream, "e", T3, "web"));
        append(table, "february", record(stream, "f", Instant.parse("2024-02-10T00:00:00Z"), "web"));
        // The entry is linked to the table and to this class's backend, which lets reads and the
        // cleanup find it.
        collection("data_warehouse_catalog").updateOne(Filters.eq("stream_id", stream), Updates.combine(
                Updates.set("iceberg_table_identifier", IcebergTableProvider.tableIdentifier(stream).toString()), Updates.set("backend_id", backend)));
        return stream;
    }

    private static Record record(String stream, String id, Instant timestamp, String source) {
        final GenericRecord record = GenericRecord.create(IcebergTableProvider.SCHEMA);
        record.setField("id", id);
        record.setField("timestamp", timestamp.atOffset(ZoneOffset.UTC));
        record.setField("source", source);
        record.setField("streams", List.of(stream));
        // Free-form fields are stored as one JSON string per row. Previews expand it into message
        // and level.
        record.setField("fields", "{\"message\":\"hello " + id + "\",\"level\":3}");
        return record;
    }

    private static void append(Table table, String name, Record... records) throws Exception {
        final OutputFile out = table.io().newOutputFile(table.locationProvider().newDataLocation(name + "-" + UUID.randomUUID() + ".parquet"));
        // The appender is closed by try-with-resources before its length and metrics are read for
        // the DataFile, so they describe the finished file.
        final FileAppender<Record> appender = new GenericAppenderFactory(table.schema(), table.spec()).newAppender(out, FileFormat.PARQUET);
        try (appender) {
            List.of(records).forEach(appender::add);
        }
        // Each call commits one new data file to the table, so a stream ends up with several files
        // to scan.
        table.newAppend().appendFile(DataFiles.builder(table.spec()).withPath(out.location()).withFormat(FileFormat.PARQUET)
                .withFileSizeInBytes(appender.length()).withMetrics(appender.metrics()).build()).commit();
    }

    private static DataLakeQueryRequest request(String stream, int limit, Long timeout, SearchAfter after) {
        // The range runs from T1 to Jan 31 with BOTH inclusion, which excludes x and f. Only
        // source "web" rows match, and only "source" is selected.
        return new DataLakeQueryRequest(stream, AbsoluteRange.create(new DateTime(T1.toEpochMilli(), DateTimeZone.UTC), new DateTime(2024, 1, 31, 0, 0, DateTimeZone.UTC)),
                IcebergFilter.InclusionType.BOTH, Set.of(new RetrievalFilter("source", "web")), RetrievalFilter.Operator.AND, List.of("source"), limit, timeout, after);
    }

    private static DataLakeQueryService decorated(DataLakeNativeIcebergTableScanQueryService service) {
        // Wraps the service with the injected decorators. In these tests they store the job's
        // state and rows.
        return injector().getInstance(DataLakeQueryServiceDecoratorFactory.class).decorate(service);
    }

    private static SearchJob searchJob(String owner) {
        // A fresh ObjectId hex string gives each search job its own id.
        return new SearchJob(new ObjectId().toHexString(), new Search("search", Set.of(QUERY)), owner, "node");
    }

    private static DataLakeRow row(String id, Instant timestamp) {
        // Only id and timestamp, which is all the comparator and ids() read.
        return new DataLakeRow(Map.of("id", id, "timestamp", new DateTime(timestamp.toEpochMilli(), DateTimeZone.UTC)));
    }

    private static List<String> ids(List<DataLakeRow> rows) {
        return rows.stream().map(row -> (String) row.dataWarehouseMessage().get("id")).toList();
    }

    /** The ids of the rows in the stored result of the search job. */
    private static List<String> storedIds(String jobId) {
        final Document state = collection(SearchJobStateService.COLLECTION_NAME).find(Filters.eq("_id", jobId)).first();
        // Returns an empty list while no state or no result has been stored yet.
        final Document result = state == null ? null : state.get("result", Document.class);
        if (result == null) {
            return List.of();
        }
        return result.get("search_types", Document.class).get("rows", Document.class).getList("messages", Document.class).stream()
                .map(message -> message.get("message", Document.class).getString("id")).toList();
    }

    private static Document entry(String stream) {
        return collection(DataLakeCatalogService.COLLECTION_NAME).find(Filters.eq("stream_id", stream)).first();
    }

    private static SearchJobStateService states() {
        return injector().getInstance(SearchJobStateService.class);
    }

    private static DataLakeBackendService backends() {
        return injector().getInstance(DataLakeBackendService.class);
    }

    private static DataLakeRuntimeService runtime() {
        return injector().getInstance(DataLakeRuntimeService.class);
    }

    /** Waits for the condition, then for the runtime's loop to wait for the next config event. */
    private static void settle(BooleanSupplier condition) throws Exception {
        await(condition);
        // Same stack check as in DataLakeJobsTest: the frame just above DataLakeRuntimeService.run
        // must be in java.util.concurrent.
        await(() -> Thread.getAllStackTraces().values().stream().anyMatch(frames -> {
            for (int i = 1; i < frames.length; i++) {
                if (frames[i].getClassName().equals(DataLakeRuntimeService.class.getName()) && frames[i].getMethodName().equals("run")) {
                    return frames[i - 1].getClassName().startsWith("java.util.concurrent.");
                }
            }
            return false;
        }));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls about 15 seconds in 100 ms steps, then asserts once more.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "Condition not met in time");
    }
}
