/*
 * Runs the deletion and optimization jobs end to end on a file-system backend that is made active
 * for this class only. Setup saves a backend on a temp folder, writes a warehouse config naming
 * it, and waits until the runtime service exposes an active catalog and its loop is idle. Teardown
 * removes this class's configurations and catalog entries, clears the active backend, waits again
 * and deletes the backend. Tests write real Parquet rows with Iceberg's generic appender, enable
 * archiving so the catalog refresh records counts, start jobs over REST, and follow each job's
 * scheduler_triggers document until its status no longer starts with RUN. Locks taken by hand with
 * RefreshingLockService show a job retrying or failing while another holder owns the lock.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.ids;
import static org.zennoren.plugins.datawarehouse.DataLakeConfigTest.stream;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.indexer.indices.Indices;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.archive.ArchiveUtils;
import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigEnableRequest;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;

/** Deletion and optimization jobs on the tables of an active fs-1 backend, rows written with the generic Parquet appender. */
class DataLakeDeleteOptimizeTest {
    private static final String JOBS = "data_warehouse/jobs/";
    /**
     * Every stream passed to archive(), so teardown deletes only this class's documents.
     */
    private static final List<String> STREAMS = new ArrayList<>();
    /**
     * Id of the saved backend, set in setup and used by teardown.
     */
    private static String backend;

    @BeforeAll
    static void activate() throws Exception {
        TestServer.get();
        // A fresh ObjectId keeps the backend title unique across runs.
        backend = backends().saveBackend(DataLakeBackendConfig.builder().title("lake-" + new ObjectId())
                .settings(FSBackendSettingsDTO.builder().outputPath(Files.createTempDirectory("lake").toString()).build()).build()).id();
        backends().writeConfig(new DataWarehouseConfig(backend, Duration.ofSeconds(1), DataWarehouseConfig.DEFAULT_ICEBERG_TARGET_SIZE,
                DataWarehouseConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE, DataWarehouseConfig.DEFAULT_PARQUET_PAGE_SIZE,
                DataWarehouseConfig.DEFAULT_JOURNAL_READER_BATCH_SIZE, false, Duration.ofHours(1), Optional.empty(), true, -1, 1, 3, 2500, null));
        // The runtime reacts to the config change asynchronously; settle waits for the catalog and
        // then for the runtime loop to become idle before any test uses it.
        settle(() -> runtime().activeCatalog().isPresent());
    }

    @AfterAll
    static void deactivate() throws Exception {
        collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(Filters.in("stream_id", STREAMS));
        collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(Filters.in("stream_id", STREAMS));
        backends().writeConfig(new DataWarehouseConfig(null));
        // The backend is deleted only after the runtime has dropped its catalog.
        settle(() -> runtime().activeCatalog().isEmpty());
        backends().deleteBackend(backend);
    }

    @Test
    void deletesTheRowsOfARangeOrWholeTablesAndRetriesWhileAnotherDeletionHoldsTheLock() throws Exception {
        final String ranged = stream("Ranged"), full = stream("Full");
        final Instant from = Instant.parse("2024-03-01T00:00:00Z"), to = from.plus(Duration.ofHours(1));
        // Three files: rows at from minus 1 ms, from and from plus 1 s; rows at from plus 10 s and
        // to; and a row at to plus 1 ms.
        append(table(ranged), from.minusMillis(1), from, from.plusSeconds(1));
        append(table(ranged), from.plusSeconds(10), to);
        append(table(ranged), to.plusMillis(1));
        append(table(full), from);
        archive(ranged, full);

        assertEquals(202, call("POST", JOBS + "delete?from=" + from + "&to=" + to, ids(ranged) + "}", TestServer.ADMIN).statusCode());
        final String deletion = triggerOf("data.stream_ids", ranged);
        assertEquals("COMPLETE", awaitEnd(deletion));
        assertEquals(100, trigger(deletion).get("lock", Document.class).getInteger("progress"));
        // Both range ends are inclusive, so from, from+1s, from+10s and to are removed, and only
        // the rows just outside the range remain.
        assertEquals(Set.of(id(from.minusMillis(1)), id(to.plusMillis(1))), rows(ranged));
        // The middle file lost all its rows and is gone; the first is rewritten with one row and
        // the third is untouched, leaving two.
        assertEquals(2, files(ranged));

        final String restored = "restored-" + new ObjectId();
        collection(restored).insertOne(new Document("message", "restored"));
        // Gives Full's entry a restore history that names the restored index, which the
        // wipe_restores flag below acts on.
        collection(DataLakeCatalogService.COLLECTION_NAME).updateOne(Filters.eq("stream_id", full), Updates.push("restore_history",
                new Document("id", "op-1").append("restore_indices", List.of(new Document("index_name", restored)))));
        final String fullDeletion;
        try (RefreshingLockService lock = injector().getInstance(RefreshingLockService.Factory.class).create()) {
            // Holding the deletion job's lock under another holder name keeps the full deletion
            // from running.
            lock.acquireAndKeepLock(DataLakeDeletionJob.class.getCanonicalName(), "another-deletion");
            assertEquals(202, call("POST", JOBS + "delete?full_delete=true&wipe_restores=true", ids(full) + "}", TestServer.ADMIN).statusCode());
            assertFalse(injector().getInstance(Indices.class).exists(restored));
            fullDeletion = triggerOf("data.stream_ids", full);
            // The job ran once, found the lock taken, and went back to RUNNABLE, so it is retried
            // rather than failed.
            await(() -> trigger(fullDeletion).get("times_triggered", Number.class).intValue() == 1 && status(fullDeletion).equals("RUNNABLE"));
            // The retry is scheduled more than two seconds ahead.
            assertTrue(trigger(fullDeletion).getDate("next_time").toInstant().isAfter(Instant.now().plusSeconds(2)));
            archive(full); // the catalog refresh puts the table and its counts on the stream's new entry meanwhile
        }
        // Closing the try block releases the lock, so the pending retry can finish.
        assertEquals("COMPLETE", awaitEnd(fullDeletion));
        assertFalse(catalog().tableExists(IcebergTableProvider.tableIdentifier(full)));
        // Deleting the whole table also clears the table id and the count on the stream's entry.
        assertNull(entry(full).get("iceberg_table_identifier"));
        assertNull(entry(full).get("record_count"));
    }

    @Test
    void compactsSmallFilesOfFullHoursExpiresOldSnapshotsAndStopsWhenCancelledOrLocked() throws Exception {
        final String stream = stream("Optimized"), optimize = "data_warehouse/stream/" + stream + "/optimize/";
        // past lies two hours before the current hour's start, so its rows sit in a closed hour
        // while now is in the open one.
        final Instant past = ArchiveUtils.toPreviousHour(Instant.now()).minus(Duration.ofHours(2)), now = Instant.now();
        for (int i = 0; i < 4; i++) {
            append(table(stream), past.plusSeconds(i));
        }
        append(table(stream), now);
        archive(stream);

        assertEquals("COMPLETE", runOptimize(optimize + "compact-data-files"));
        assertEquals(100, trigger(triggerOf("data.stream_id", stream)).get("lock", Document.class).getInteger("progress"));
        // Five appends give five snapshots and the compaction one more, six in all.
        assertEquals(2, files(stream)); // the four past files merged, the one of this hour left
        assertEquals(Set.of(id(past), id(past.plusSeconds(1)), id(past.plusSeconds(2)), id(past.plusSeconds(3)), id(now)), rows(stream));
        assertEquals(6, Iterables.size(table(stream).snapshots()));
        // PT0S makes every snapshot old enough, so only the last two are kept, and rows survive
        // expiry.
        assertEquals("COMPLETE", runOptimize(optimize + "expire-snapshots?expire_snapshots_older_than=PT0S&retain_last_num_snapshots=2"));
        assertEquals(2, Iterables.size(table(stream).snapshots()));
        assertEquals(5, rows(stream).size());

        try (RefreshingLockService lock = injector().getInstance(RefreshingLockService.Factory.class).create()) {
            // The optimize lock is keyed by the table identifier; with another holder on it, the
            // run ends in ERROR.
            lock.acquireAndKeepLock("iceberg-optimize:" + IcebergTableProvider.tableIdentifier(stream), "another-run");
            assertEquals("ERROR", runOptimize(optimize + "all"));
        }

        // 300 one-row files compacted in pairs take several seconds: a cancel stops the run between two pairs
        final long fileSize = appendFiles(table(stream), IntStream.range(0, 300).mapToObj(i -> past.plusSeconds(10 + i)).toArray(Instant[]::new));
        // Removes this stream's earlier triggers so triggerOf finds the new one.
        collection("scheduler_triggers").deleteMany(Filters.eq("data.stream_id", stream));
        // A target of 2.5 file sizes, e.g. 1000 bytes gives 2500, fits two files but not three, so
        // files merge in pairs.
        assertEquals(204, call("POST", optimize + "compact-data-files?target_file_size_bytes=" + fileSize * 5 / 2).statusCode());
        final String cancelled = triggerOf("data.stream_id", stream);
        // Waits until progress shows work has started, or until the job has already ended.
        await(() -> trigger(cancelled).get("lock", Document.class).getInteger("progress", 0) > 0 || !status(cancelled).startsWith("RUN"));
        assertEquals(202, call("DELETE", JOBS + cancelled).statusCode());
        assertEquals("CANCELLED", awaitEnd(cancelled));
        final int left = files(stream);
        // All 150 pairs would leave 2 + 150 files and none 2 + 300, so the bounds prove the cancel
        // stopped the run partway.
        assertTrue(left > 2 + 150 && left < 2 + 300, "files left: " + left);
        // The 5 earlier rows plus 300 new ones are all still readable after the cancel.
        assertEquals(5 + 300, rows(stream).size());
    }

    @Test
    void compactionWritesTheMergedRowsInTimestampOrder() throws Exception {
        final String stream = stream("Late");
        final Instant past = ArchiveUtils.toPreviousHour(Instant.now()).minus(Duration.ofHours(2));
        // One file holds past and past+2s and the next holds past+1s, so the merge must interleave
        // them.
        append(table(stream), past, past.plusSeconds(2));
        append(table(stream), past.plusSeconds(1));
        archive(stream);
        assertEquals("COMPLETE", runOptimize("data_warehouse/stream/" + stream + "/optimize/compact-data-files"));
        assertEquals(1, files(stream));
        try (CloseableIterable<Record> records = IcebergGenerics.read(table(stream)).build()) {
            // With a single file left, read order is that file's row order.
            assertEquals(List.of(id(past), id(past.plusSeconds(1)), id(past.plusSeconds(2))),
                    Lists.newArrayList(Iterables.transform(records, record -> (String) record.getField("id"))));
        }
    }

    private static DataLakeBackendService backends() {
        return injector().getInstance(DataLakeBackendService.class);
    }

    private static DataLakeRuntimeService runtime() {
        return injector().getInstance(DataLakeRuntimeService.class);
    }

    private static IcebergCatalog catalog() {
        return runtime().activeCatalog().orElseThrow();
    }

    private static Table table(String streamId) {
        // Creates the stream's table on the first call.
        return injector().getInstance(IcebergTableProvider.class).getOrCreate(catalog(), streamId);
    }

    /** Enables archiving of the streams and waits for the catalog refresh to record their tables' counts. */
    private static void archive(String... streamIds) throws Exception {
        STREAMS.addAll(List.of(streamIds));
        // The predicate id -> true allows every stream to be enabled.
        injector().getInstance(DataLakeConfigurationService.class).enable(id -> true, new DataLakeConfigEnableRequest(List.of(streamIds), true));
        for (String streamId : streamIds) {
            // Waiting for a non-null count makes sure the refresh has seen the table, not just
            // that an entry exists.
            await(() -> entry(streamId) != null && entry(streamId).get("record_count") != null);
        }
    }

    private static Document entry(String streamId) {
        return collection(DataLakeCatalogService.COLLECTION_NAME).find(Filters.eq("stream_id", streamId)).first();
    }

    private static String id(Instant timestamp) {
        // Unique per millisecond: 2024-03-01T00:00:00Z gives message-1709251200000.
        return "message-" + timestamp.toEpochMilli();
    }

    /** One data file of rows at the timestamps, appended in one commit. */
    private static void append(Table table, Instant... timestamps) throws IOException {
        // One appended file per call, hence one snapshot per call.
        table.newAppend().appendFile(write(table, timestamps).toDataFile()).commit();
    }

    /** One data file per row, all appended in one commit; the size of the last file. */
    private static long appendFiles(Table table, Instant... timestamps) throws IOException {
        // A single AppendFiles for all files yields one snapshot.
        final AppendFiles append = table.newAppend();
        long size = 0;
        for (Instant timestamp : timestamps) {
            final DataFile file = write(table, timestamp).toDataFile();
            append.appendFile(file);
            size = file.fileSizeInBytes();
        }
        append.commit();
        return size;
    }

    private static DataWriter<Record> write(Table table, Instant... timestamps) throws IOException {
        // Task id System.nanoTime() makes file names differ between calls on the same table.
        final DataWriter<Record> writer = new GenericAppenderFactory(table.schema(), table.spec()).newDataWriter(
                OutputFileFactory.builderFor(table, 1, System.nanoTime()).format(FileFormat.PARQUET).build().newOutputFile(), FileFormat.PARQUET, null);
        // The writer is closed here before it is returned, since callers then read toDataFile from
        // it.
        try (writer) {
            for (Instant timestamp : timestamps) {
                final Record row = GenericRecord.create(table.schema());
                row.setField("id", id(timestamp));
                // Zoned timestamps are given as OffsetDateTime in UTC.
                row.setField("timestamp", timestamp.atOffset(ZoneOffset.UTC));
                row.setField("streams", List.of("stream"));
                writer.write(row);
            }
        }
        return writer;
    }

    private static Set<String> rows(String streamId) throws IOException {
        // Collected into a set, so the counts checked by callers rely on each row id being unique.
        final Set<String> ids = new HashSet<>();
        try (CloseableIterable<Record> records = IcebergGenerics.read(table(streamId)).build()) {
            records.forEach(record -> ids.add((String) record.getField("id")));
        }
        return ids;
    }

    private static int files(String streamId) {
        // Counts the live data files in the current snapshot.
        return Iterables.size(table(streamId).newScan().planFiles());
    }

    private static String runOptimize(String path) throws Exception {
        // In "data_warehouse/stream/<id>/optimize/..." the element at index 2 is the stream id;
        // older triggers are removed so this run's trigger is the one found.
        collection("scheduler_triggers").deleteMany(Filters.eq("data.stream_id", path.split("/")[2]));
        assertEquals(204, call("POST", path).statusCode());
        return awaitEnd(triggerOf("data.stream_id", path.split("/")[2]));
    }

    private static Document trigger(String id) {
        return collection("scheduler_triggers").find(Filters.eq("_id", new ObjectId(id))).first();
    }

    private static String status(String id) {
        return trigger(id).getString("status");
    }

    private static String triggerOf(String field, String streamId) {
        // Takes the first match; callers clear older triggers first when more than one could
        // match.
        return collection("scheduler_triggers").find(Filters.eq(field, streamId)).first().getObjectId("_id").toHexString();
    }

    private static String awaitEnd(String id) throws Exception {
        // RUNNING and RUNNABLE both count as unfinished.
        await(() -> !status(id).startsWith("RUN"));
        return status(id);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls at most 300 times at 100 ms, about 30 seconds, then asserts once more so a timeout
        // fails with a message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "Condition not met in time");
    }

    /** Waits for the condition, then for the runtime's loop to wait for the next config event. */
    private static void settle(BooleanSupplier condition) throws Exception {
        await(condition);
        // Looks for a thread whose stack holds DataLakeRuntimeService.run and checks the frame it
        // calls (index i-1) is in java.util.concurrent, i.e. run is waiting there. Starting at 1
        // guarantees a callee frame exists, and no such thread means false.
        await(() -> Thread.getAllStackTraces().values().stream().anyMatch(frames -> {
            for (int i = 1; i < frames.length; i++) {
                if (frames[i].getClassName().equals(DataLakeRuntimeService.class.getName()) && frames[i].getMethodName().equals("run")) {
                    return frames[i - 1].getClassName().startsWith("java.util.concurrent.");
                }
            }
            return false;
        }));
    }
}
