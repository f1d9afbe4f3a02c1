/*
 * Tests the data lake write path, from the output through the journal reader to the Iceberg
 * tables. It also holds helpers that other test classes import: `message`, `rows`, `settle` and
 * `counter`. The first test wires a filesystem backend and shows that the registered output writes
 * nothing without a licence. It then writes four messages through an always-licensed selection
 * service and checks the resulting table rows, traffic counters and catalog refresh entry. The
 * second drives `DataLakeJournalReader` over an in-memory journal that numbers offsets from 0,
 * with a writer whose first flush throws. The third uses `IcebergWriter` on a filesystem catalog
 * to check file splitting, row order within a flush and cleanup after a failed commit.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;
import static org.zennoren.plugins.datawarehouse.DataLakeBackendTest.await;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.enable;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.json;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.stream;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import org.apache.iceberg.Table;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.bson.Document;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.outputs.FilteredMessage;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettings;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCommitException;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeOutput;
import org.zennoren.plugins.datawarehouse.output.JournalRecord;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.zennoren.plugins.license.api.LicenseManager;

class DataLakeWriteTest {
    static final String INDEXED = "org.graylog2.traffic.data-warehouse-indexed-output";
    static final String NOT_INDEXED = "org.graylog2.traffic.data-warehouse-not-indexed-output";

    /**
     * `DateTime` takes milliseconds, hence `epochSecond * 1000`. The fields go into a mutable
     * `HashMap` copy of the immutable `Map.of`. The message's own "streams" field is always
     * ["s1","s2"] and ends up in the streams column, whatever streams the `FilteredMessage`
     * carries.
     */
    static Message message(String id, long epochSecond, String source) {
        final Map<String, Object> fields = new HashMap<>(Map.of("_id", id, "timestamp", new DateTime(epochSecond * 1000, DateTimeZone.UTC),
                "source", source, "message", "hello " + id, "streams", List.of("s1", "s2"), "level", 3));
        return new Message(fields);
    }

    /**
     * `refresh` makes the read see the latest snapshot. The rows are sorted by id so assertions do
     * not depend on the order of files or rows in the scan. Try-with-resources closes the scan's
     * open files.
     */
    static List<Record> rows(Table table) throws Exception {
        table.refresh();
        try (CloseableIterable<Record> rows = IcebergGenerics.read(table).build()) {
            final List<Record> list = new ArrayList<>();
            rows.forEach(list::add);
            list.sort((a, b) -> ((String) a.getField("id")).compareTo((String) b.getField("id")));
            return list;
        }
    }

    /** The condition, then the runtime's loop waiting for the next config event (see DataLakeJobsTest). */
    static void settle(java.util.function.BooleanSupplier condition) throws Exception {
        // First waits for the condition, then for a runtime thread to be blocked again.
        await("the runtime", condition);
        // Scans every thread's stack for a `DataLakeRuntimeService.run` frame and looks at the
        // frame above it, at index i-1, which is the method `run` is currently calling. The loop
        // starts at 1 so that index exists. For example, `[java.util.concurrent.X.poll,
        // DataLakeRuntimeService.run, ...]` counts as waiting. Only the first `run` frame in a
        // stack decides that thread's answer.
        await("the runtime's wait", () -> Thread.getAllStackTraces().values().stream().anyMatch(frames -> {
            for (int i = 1; i < frames.length; i++) {
                if (frames[i].getClassName().equals(DataLakeRuntimeService.class.getName()) && frames[i].getMethodName().equals("run")) {
                    return frames[i - 1].getClassName().startsWith("java.util.concurrent.");
                }
            }
            return false;
        }));
    }

    /**
     * Reads from the injected registry. `MetricRegistry.counter` registers a counter at 0 if none
     * exists, so an unused name reads 0.
     */
    static long counter(String name) {
        return injector().getInstance(MetricRegistry.class).counter(name).getCount();
    }

    @Test
    void licensedMessagesReachTheStreamsTableAndTheRefreshRecordsIt() throws Exception {
        final DataLakeBackendService backends = injector().getInstance(DataLakeBackendService.class);
        final DataLakeRuntimeService runtime = injector().getInstance(DataLakeRuntimeService.class);
        // Uses a filesystem backend in a fresh temp folder, so the written files can be checked on
        // disk.
        final Path folder = Files.createTempDirectory("lake");
        final String streamId = stream("Written");
        assertEquals(204, enable(ADMIN, true, streamId).statusCode());
        final String backend = backends.saveBackend(DataLakeBackendConfig.builder().title("Write " + streamId)
                .settings(FSBackendSettingsDTO.builder().outputPath(folder.toString()).build()).build()).id();
        backends.writeConfig(new DataWarehouseConfig(backend, Duration.ofSeconds(2), DataWarehouseConfig.DEFAULT_ICEBERG_TARGET_SIZE,
                DataWarehouseConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE, DataWarehouseConfig.DEFAULT_PARQUET_PAGE_SIZE,
                DataWarehouseConfig.DEFAULT_JOURNAL_READER_BATCH_SIZE, false, Duration.ofHours(1), Optional.empty(), true, -1, 1, 3, 2500, null));
        final ScheduledExecutorService licenceChecks = Executors.newSingleThreadScheduledExecutor();
        try {
            settle(() -> runtime.activeCatalog().isPresent());
            final IcebergCatalog catalog = runtime.activeCatalog().orElseThrow();
            final List<org.graylog2.plugin.streams.Stream> streams = List.of(injector().getInstance(StreamService.class).load(streamId));
            // Routed to both the data lake output and the indexer.
            final Set<String> both = Set.of(DataLakeOutput.NAME, FilteredMessage.INDEXER);

            // The registered output: without a licence nothing reaches the journal.
            final Journal journal = injector().getInstance(Key.get(Journal.class, DataLakeJournal.class));
            // Journal utilisation before and after the write is compared as the sign that nothing
            // was appended.
            final Optional<Double> utilization = journal.getJournalUtilization();
            // The registered output is fetched from the injected map of filtered-message outputs
            // under `DataLakeOutput.NAME`; it uses the server's real licence check.
            final DataLakeOutput registered = (DataLakeOutput) injector().getInstance(Key.get(new TypeLiteral<Map<String, Object>>() {},
                    Names.named(PluginModule.FILTERED_MESSAGE_OUTPUTS))).get(DataLakeOutput.NAME);
            registered.writeFiltered(List.of(new FilteredMessage(message("m0", 1_700_000_000L, "h"), streams, both)));
            assertEquals(utilization, journal.getJournalUtilization());

            // Behind the check: the same output with a selection service whose licence check passes.
            final ArchiveLicenseCheck licensed = new ArchiveLicenseCheck(injector().getInstance(LicenseManager.class)) {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            final DataLakeArchiveSelectionService selection = new DataLakeArchiveSelectionService(
                    injector().getInstance(DataLakeConfigurationService.class), injector().getInstance(EventBus.class), backends, licensed, licenceChecks);
            await("the licence check", () -> !selection.getEligibleArchiveConfigs(streams).isEmpty());
            final DataLakeOutput output = new DataLakeOutput(selection, injector().getInstance(DataLakeJournalWriter.class));
            // Records the shared counters first, so only growth is asserted.
            final long indexed = counter(INDEXED), notIndexed = counter(NOT_INDEXED);
            // Expected outcome: m1 (both targets) becomes a row and counts as indexed. m2 (data
            // lake only) becomes a row and counts as not indexed. m3 (indexer only) and m4 (no
            // streams) give no row. So the rows are m1 and m2.
            output.writeFiltered(List.of(
                    new FilteredMessage(message("m1", 1_700_000_000L, "alpha"), streams, both),
                    new FilteredMessage(message("m2", 1_700_000_100L, "beta"), streams, Set.of(DataLakeOutput.NAME)),
                    new FilteredMessage(message("m3", 1_700_000_050L, "gamma"), streams, Set.of(FilteredMessage.INDEXER)),
                    new FilteredMessage(message("m4", 1_700_000_050L, "delta"), List.of(), both)));
            // Nothing is committed before the commit interval has passed.
            Thread.sleep(500);
            // 500 ms is well within the two-second interval, so no snapshot may exist yet; `&&`
            // avoids loading a table that is absent.
            assertFalse(catalog.tableExists(IcebergTableProvider.tableIdentifier(streamId))
                    && catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId)).currentSnapshot() != null);
            // Growth of the not-indexed counter marks the commit that carried m2; m1 must then
            // have raised the indexed counter too.
            await("the commit", () -> counter(NOT_INDEXED) > notIndexed);
            assertTrue(counter(INDEXED) > indexed);

            final Table table = catalog.loadTable(IcebergTableProvider.tableIdentifier(streamId));
            final List<Record> rows = rows(table);
            assertEquals(List.of("m1", "m2"), rows.stream().map(row -> row.getField("id")).toList());
            assertEquals("alpha", rows.get(0).getField("source"));
            assertEquals(List.of("s1", "s2"), rows.get(0).getField("streams"));
            // The "fields" column is a JSON string holding only "message" and "level"; id, source
            // and streams are read from their own columns.
            assertEquals(Map.of("message", "hello m1", "level", 3), new ObjectMapper().readValue((String) rows.get(0).getField("fields"), Map.class));
            assertTrue(Files.isDirectory(folder.resolve("data_lake/streams/" + streamId + "/data")));

            // Job 2: the refresh records the table with its count and time range; an entry of a gone backend loses its table.
            collection(DataLakeCatalogService.COLLECTION_NAME).insertOne(new Document("archive_config_id", "gone-config")
                    .append("stream_id", "gone-stream").append("backend_id", "gone-backend").append("iceberg_table_identifier", "data_lake.streams.gone-stream"));
            // Enabling the already enabled stream again still answers 204; the refreshed catalog
            // entry is read right after through the REST listing.
            assertEquals(204, enable(ADMIN, true, streamId).statusCode());
            // Lists up to 100 archive entries and picks the one for this stream; `orElseThrow`
            // fails the test if none is found.
            final JsonNode archive = Stream.of(json(call("GET", "data_warehouse?per_page=100")).get("elements"))
                    .flatMap(elements -> java.util.stream.StreamSupport.stream(elements.spliterator(), false))
                    .filter(entry -> entry.get("stream_id").asText().equals(streamId)).findFirst().orElseThrow();
            // The count of 2 is m1 and m2. The minimum timestamp is m1's 1_700_000_000 s and the
            // maximum is m2's 1_700_000_100 s, written here in milliseconds. m3 and m4 never
            // reached the table.
            assertEquals(2, archive.get("record_count").asLong());
            assertEquals("data_lake.streams." + streamId, archive.get("iceberg_table_identifier").asText());
            assertEquals(backend, archive.get("backend_id").asText());
            assertEquals(new DateTime(1_700_000_000_000L, DateTimeZone.UTC), DateTime.parse(archive.get("min_timestamp").asText()).withZone(DateTimeZone.UTC));
            assertEquals(new DateTime(1_700_000_100_000L, DateTimeZone.UTC), DateTime.parse(archive.get("max_timestamp").asText()).withZone(DateTimeZone.UTC));
            // The entry whose backend "gone-backend" does not exist loses its table identifier,
            // which now reads as null.
            assertNull(collection(DataLakeCatalogService.COLLECTION_NAME).find(Filters.eq("stream_id", "gone-stream")).first().get("iceberg_table_identifier"));
            catalog.dropTable(IcebergTableProvider.tableIdentifier(streamId), true);
        } finally {
            // Same teardown order as the S3 test: the backend is deleted only after `settle` sees
            // no active catalog.
            licenceChecks.shutdownNow();
            collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(new Document());
            collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(Filters.eq("stream_id", streamId));
            backends.writeConfig(new DataWarehouseConfig(null));
            settle(() -> runtime.activeCatalog().isEmpty());
            backends.deleteBackend(backend);
        }
    }

    /** A journal whose offsets count from 0, as the journal interface allows. */
    static class ZeroBasedJournal implements Journal {
        /**
         * A list index doubles as the offset, so the first `write` returns 0.
         */
        final List<byte[]> entries = new ArrayList<>();
        /**
         * Read cursor: `read` advances it and `resetNextReadOffset` moves it back.
         */
        long nextRead = 0;
        /**
         * -1 means nothing has been committed. It is volatile so the test thread can poll it
         * without taking the lock.
         */
        volatile long committed = -1;

        public synchronized long write(byte[] payload) {
            entries.add(payload);
            return entries.size() - 1;
        }

        public synchronized List<JournalReadEntry> read(long maximumCount) {
            final List<JournalReadEntry> read = new ArrayList<>();
            // Returns at most `maximumCount` entries, from the cursor onwards; it returns an empty
            // list when the cursor has caught up with the entries.
            for (; nextRead < entries.size() && read.size() < maximumCount; nextRead++) {
                read.add(new JournalReadEntry(nextRead, entries.get((int) nextRead)));
            }
            return read;
        }

        public synchronized void markJournalOffsetCommitted(long offset) {
            // `Math.max` keeps the committed offset from ever moving backwards.
            committed = Math.max(committed, offset);
        }

        public synchronized void resetNextReadOffset() {
            // Rewinds to just after the last committed offset. With nothing committed (-1) that is
            // offset 0, the case this test covers.
            nextRead = committed + 1;
        }

        public void flush() {
        }

        public int runRetention() {
            return 0;
        }

        public Optional<Double> getJournalUtilization() {
            return Optional.empty();
        }
    }

    /** A writer that keeps the ids it commits; its first flush fails. */
    static class FailingOnceWriter extends IcebergWriter {
        /**
         * `written` holds ids since the last flush; `committed` holds the ids of successful
         * flushes.
         */
        final List<String> written = new ArrayList<>(), committed = new ArrayList<>();
        /**
         * Volatile so the test thread reads the flush count without locking.
         */
        volatile int flushes;

        FailingOnceWriter() {
            // Passes nulls and 0 to the parent; the overridden `write` and `flush` do not use
            // them.
            super(null, null, null, 0);
        }

        public synchronized void write(JournalRecord journalRecord) {
            written.add(journalRecord.messageId());
        }

        public synchronized void flush() {
            // First flush: the count becomes 1, nothing is committed, the pending ids are cleared
            // and the flush throws. The ids are lost, so the reader has to rewind the journal and
            // write them again. From the second flush on, pending ids are committed.
            if (++flushes > 1) {
                committed.addAll(written);
            }
            written.clear();
            if (flushes == 1) {
                throw new IcebergCommitException("first commit fails", new IllegalStateException());
            }
        }
    }

    @Test
    void readerCommitsAfterTheIntervalRewindsAfterAFailedCommitAndCommitsOffsetZero() throws Exception {
        final ZeroBasedJournal journal = new ZeroBasedJournal();
        // The same semaphore goes to both the journal writer and the reader.
        final Semaphore signal = new Semaphore(0);
        final ObjectMapper mapper = injector().getInstance(ObjectMapper.class);
        final FailingOnceWriter writer = new FailingOnceWriter();
        final MetricRegistry metrics = new MetricRegistry();
        // 300 ms commit interval; this reader gets its own registry, so its counters start at 0.
        final DataLakeJournalReader reader = new DataLakeJournalReader(journal, signal, writer,
                new DataWarehouseConfig(null, Duration.ofMillis(300), null), mapper, new EventBus(), new DataLakeJournalConfig(null), metrics);
        reader.startAsync().awaitRunning();
        try {
            final DataLakeJournalWriter journalWriter = new DataLakeJournalWriter(journal, signal, mapper);
            journalWriter.write(message("only", 1_700_000_000L, "a"), List.of("s"), true);
            // The first batch holds offset 0 alone: the failed commit rewinds, the next one commits it once.
            await("the commit of offset 0", () -> journal.committed == 0);
            // "only" is committed once: the failed flush dropped its first copy, and the rewound
            // read wrote it again.
            assertEquals(List.of("only"), writer.committed);
            // Exactly two flushes happened: the failed one and the one that committed.
            assertEquals(2, writer.flushes);
            final long size = metrics.counter(INDEXED).getCount();
            assertTrue(size > 0);

            // Flagged not indexed, so only the not-indexed counter should grow.
            journalWriter.write(message("late", 1_700_000_000L, "a"), List.of("s"), false);
            // 100 ms is less than the 300 ms interval, so offset 1 must not be committed yet.
            Thread.sleep(100);
            assertEquals(0, journal.committed);
            await("the next commit", () -> journal.committed == 1);
            assertEquals(List.of("only", "late"), writer.committed);
            // The indexed count is unchanged, because "late" was flagged false.
            assertEquals(size, metrics.counter(INDEXED).getCount());
            assertTrue(metrics.counter(NOT_INDEXED).getCount() > 0);
        } finally {
            reader.stopAsync().awaitTerminated();
        }
    }

    @Test
    void writerSplitsFilesAtTheTargetSizeAndKeepsNothingOfAFailedCommit() throws Exception {
        final Path folder = Files.createTempDirectory("lake");
        // The catalog name includes the temp folder's name, so each run gets its own catalog.
        final IcebergCatalog catalog = injector().getInstance(IcebergCatalogFactory.class).create(new DataLakeIcebergSettings(
                "writer-test-" + folder.getFileName(), DataLakeIcebergSettings.Type.FS, folder.toString(), Map.of()));
        final IcebergTableProvider provider = new IcebergTableProvider();
        // A target size of 1 makes each record its own data file: table "one" receives "a" and "b"
        // and therefore has 2 data files.
        final IcebergWriter writer = new IcebergWriter(catalog, provider, injector().getInstance(ObjectMapper.class), 1);
        // `first` lists streams "one" and "two", so its row goes to both tables; "two" ends up
        // with 1 row.
        final JournalRecord first = JournalRecord.create(message("a", 1_700_000_000L, "x"), List.of("one", "two"), true, 10);
        writer.write(first);
        writer.write(JournalRecord.create(message("b", 1_700_000_001L, "y"), List.of("one"), true, 10));
        writer.flush();
        final Table one = provider.getOrCreate(catalog, "one");
        assertEquals(List.of("a", "b"), rows(one).stream().map(row -> row.getField("id")).toList());
        assertEquals("2", one.currentSnapshot().summary().get("total-data-files"));
        assertEquals(1, rows(provider.getOrCreate(catalog, "two")).size());
        // Rows of one flush stand in (timestamp, id) order, as the scans read them.
        final IcebergWriter sorting = new IcebergWriter(catalog, provider, injector().getInstance(ObjectMapper.class), Long.MAX_VALUE);
        sorting.write(JournalRecord.create(message("e", 1_700_000_005L, "q"), List.of("three"), true, 10));
        sorting.write(JournalRecord.create(message("d", 1_700_000_004L, "q"), List.of("three"), true, 10));
        sorting.flush();
        try (CloseableIterable<Record> read = IcebergGenerics.read(provider.getOrCreate(catalog, "three")).build()) {
            final List<Object> ids = new ArrayList<>();
            read.forEach(row -> ids.add(row.getField("id")));
            assertEquals(List.of("d", "e"), ids);
        }

        // The table goes while a write is pending: the commit fails and the written file is deleted.
        final JournalRecord third = JournalRecord.create(message("c", 1_700_000_002L, "z"), List.of("two"), false, 10);
        writer.write(third);
        // Purge is false, so "a"'s parquet file in "two" stays on disk. The count of 1 below
        // therefore means the file written for "c" was deleted after the failed commit.
        catalog.dropTable(IcebergTableProvider.tableIdentifier("two"), false);
        assertThrows(IcebergCommitException.class, writer::flush);
        try (Stream<Path> files = Files.walk(folder.resolve("data_lake/streams/two"))) {
            assertEquals(1, files.filter(file -> file.toString().endsWith(".parquet")).count());
        }
        // Written again, the record goes into the table made anew.
        writer.write(third);
        writer.flush();
        assertEquals(List.of("c"), rows(catalog.loadTable(IcebergTableProvider.tableIdentifier("two"))).stream().map(row -> row.getField("id")).toList());
        // Closes the writer before the catalog it writes to.
        writer.close();
        catalog.close();
    }
}
