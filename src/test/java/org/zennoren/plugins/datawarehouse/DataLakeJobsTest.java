/*
 * Exercises the data lake job endpoints and background work against the shared TestServer:
 * deletion and optimize triggers with their per-stream progress and cancelling, the runtime adding
 * and removing the automatic optimize trigger as the config changes, the retention periodical
 * scheduling deletions, the instant-archiving cleanup migration, and retrieval endpoints that
 * answer 402. Each test starts with no active backend. Tests that activate one create a fresh
 * folder backend and reset the config in a finally block before deleting it. Every config change
 * is followed by settle, so the runtime is idle before the next change.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.periodical.Periodical;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetentionPeriodical;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigEnableRequest;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

class DataLakeJobsTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Path prefix shared by the job endpoints, joined with relative paths such as "delete?" or
     * "progress/".
     */
    private static final String JOBS = "data_warehouse/jobs/";
    /**
     * One-month January window. It is valid on its own but is refused when combined with
     * wipe_restores.
     */
    private static final String RANGE = "from=2024-01-01T00:00:00Z&to=2024-02-01T00:00:00Z";

    @BeforeEach
    void noActiveBackend() throws Exception {
        TestServer.get();
        // Earlier tests on the same server may leave a backend active. The config is written only
        // when one is set, then settle waits until the runtime has dropped its catalog and is
        // idle.
        if (backends().getConfig().activeBackend() != null) {
            backends().writeConfig(new DataWarehouseConfig(null));
        }
        settle(() -> runtime().activeCatalog().isEmpty());
    }

    @Test
    void triggersDeletionAndOptimizeJobsListsTheirProgressPerStreamAndCancels() throws Exception {
        // Random suffixes keep streams and users apart from the rows earlier runs left in the
        // shared database.
        final String stream = unique("deleted"), other = unique("foreign"), optimized = unique("optimized"), user = unique("lake-editor");
        // The user may delete and restore, but may edit and read only the first stream, not the
        // foreign or optimized one. This drives the 403 and the filtered progress lists below.
        TestServer.createUser(user, "Lake Editor", user + "@example.org",
                List.of("data_lake_archive:delete", "data_lake_archive:restore", "streams:edit:" + stream, "streams:read:" + stream));
        final String body = "{\"stream_ids\":[\"" + stream + "\"]}";
        // A range needs both ends, so a request with only "from" is rejected.
        assertEquals(400, call("POST", JOBS + "delete?from=2024-01-01T00:00:00Z", body, user).statusCode());
        // wipe_restores is refused together with a time range.
        assertEquals(400, call("POST", JOBS + "delete?" + RANGE + "&wipe_restores=true", body, user).statusCode());
        // A full delete naming only a stream the user cannot edit is still accepted with 202, but
        // the next line shows that no trigger is created for it.
        assertEquals(202, call("POST", JOBS + "delete?full_delete=true&wipe_restores=true", "{\"stream_ids\":[\"" + other + "\"]}", user).statusCode());
        assertEquals(0, collection("scheduler_triggers").countDocuments(Filters.eq("data.stream_ids", other)));

        assertEquals(202, call("POST", JOBS + "delete?" + RANGE, body, user).statusCode());
        // Deletion triggers keep their streams in the list field data.stream_ids.
        final String deletion = triggerOf("data.stream_ids", stream);
        // No backend is active here, and the test expects this deletion to end in ERROR.
        assertEquals("ERROR", awaitEnd(deletion));

        // Before the stream has a catalog entry, optimizing it answers 404.
        assertEquals(404, call("POST", "data_warehouse/stream/" + optimized + "/optimize/all").statusCode());
        catalogEntry(optimized);
        // With the entry in place, an unknown action and a non-ISO-8601 expiry such as "weekly"
        // both give 400.
        assertEquals(400, call("POST", "data_warehouse/stream/" + optimized + "/optimize/shrink").statusCode());
        assertEquals(400, call("POST", "data_warehouse/stream/" + optimized + "/optimize/all?expire_snapshots_older_than=weekly").statusCode());
        // Earlier runs' warnings are removed so the count after the job is exactly 1.
        collection("notifications").deleteMany(Filters.eq("key", "data-lake-optimization-warning"));
        assertEquals(204, call("POST", "data_warehouse/stream/" + optimized + "/optimize/compact-data-files?expire_snapshots_older_than=P7D").statusCode());
        // Optimize triggers hold a single stream in data.stream_id, unlike deletion's list.
        final String optimize = triggerOf("data.stream_id", optimized);
        assertEquals("compact-data-files", trigger(optimize).get("data", Document.class).getString("action"));
        assertEquals("COMPLETE", awaitEnd(optimize));
        // The completed optimize job leaves exactly one optimization warning notification.
        assertEquals(1, collection("notifications").countDocuments(Filters.eq("key", "data-lake-optimization-warning")));

        // Progress for one stream lists only that stream's trigger. The user sees their stream,
        // and the admin sees the optimized one.
        assertEquals(List.of(deletion), progressIds(JOBS + "progress/" + stream, user));
        assertEquals(List.of(optimize), progressIds(JOBS + "progress/" + optimized, ADMIN));
        final List<String> seen = progressIds(JOBS + "progress", user);
        // The unfiltered list is cut down to what the user may read, so it holds the deletion but
        // not the optimize job.
        assertTrue(seen.contains(deletion) && !seen.contains(optimize));
        assertEquals(403, call("GET", JOBS + "progress/" + optimized, null, user).statusCode());

        // A deletion trigger due an hour from now stays pending, so it can still be cancelled
        // through the endpoint.
        final JobTriggerDto later = injector().getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataLakeDeletionJob.TYPE_NAME).jobDefinitionId(DataLakeDeletionJob.DEFINITION_INSTANCE.id())
                .nextTime(DateTime.now().plusHours(1)).schedule(OnceJobSchedule.create())
                .data(DataLakeDeletionJob.Data.create(List.of(), null, null, true, List.of(stream))).build());
        assertEquals(202, call("DELETE", JOBS + later.id()).statusCode());
        // Cancelling answers 202 and sets the stored trigger's status to CANCELLED.
        assertEquals("CANCELLED", trigger(later.id()).getString("status"));
    }

    @Test
    void runtimeKeepsAutomaticOptimizeTriggerInStepWithConfig() throws Exception {
        final String triggerId = DataLakeOptimizeJob.INTERNAL_TRIGGER_ID;
        // With no backend active, the fixed internal optimize trigger does not exist.
        assertNull(trigger(triggerId));
        final String backend = saveBackend();
        try {
            writeConfig(backend, true, Duration.ofHours(1), null);
            // The trigger appears only after the runtime has picked up the config and opened its
            // catalog.
            settle(() -> trigger(triggerId) != null && runtime().activeCatalog().isPresent());
            assertEquals("all", trigger(triggerId).get("data", Document.class).getString("action"));
            assertTrue(trigger(triggerId).get("data", Document.class).getBoolean("is_scheduled"));
            // The interval is stored in seconds: one hour gives 3600.
            assertEquals(3600L, trigger(triggerId).get("schedule", Document.class).get("interval", Number.class).longValue());

            writeConfig(backend, false, Duration.ofHours(1), null);
            // Turning automatic optimize off removes the trigger rather than pausing it.
            settle(() -> trigger(triggerId) == null);
            writeConfig(backend, true, Duration.ofHours(2), null);
            // Turning it back on with two hours recreates the trigger with 7200 seconds.
            settle(() -> trigger(triggerId) != null && trigger(triggerId).get("schedule", Document.class).get("interval", Number.class).longValue() == 7200);
        } finally {
            // The config is reset and the runtime settled before the backend is deleted, so the
            // runtime is never left pointing at a removed backend.
            backends().writeConfig(new DataWarehouseConfig(null));
            settle(() -> trigger(triggerId) == null && runtime().activeCatalog().isEmpty());
            backends().deleteBackend(backend);
        }
    }

    @Test
    void retentionPeriodicalSchedulesDeletionPastEachStreamsRetention() throws Exception {
        // The retention periodical is picked out of the injected set of all periodicals by its
        // type.
        final Periodical periodical = injector().getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {})).stream()
                .filter(DataLakeRetentionPeriodical.class::isInstance).findFirst().orElseThrow();
        final String global = unique("retained-globally"), own = unique("retained-own"), off = unique("not-archived");
        final DataLakeConfigurationService configurations = injector().getInstance(DataLakeConfigurationService.class);
        // Archiving is enabled for three streams and then switched off again for "off", so that
        // stream has a config but is not archived.
        configurations.enable(id -> true, new DataLakeConfigEnableRequest(List.of(global, own, off), true));
        configurations.enable(id -> true, new DataLakeConfigEnableRequest(List.of(off), false));
        // Only "own" gets its own retention of two days. The other stream falls back to the global
        // value set below.
        configurations.setArchiveRetentionTime(own, Duration.ofDays(2));
        periodical.doRun();
        // Without an active backend, the run schedules no deletion for either stream.
        assertEquals(0, collection("scheduler_triggers").countDocuments(Filters.in("data.stream_ids", global, own)));

        final String backend = saveBackend();
        try {
            writeConfig(backend, true, Duration.ofHours(1), Duration.ofDays(30));
            settle(() -> runtime().activeCatalog().isPresent());
            // The time is taken just before the run, so each cutoff can be checked against it
            // within a minute.
            final Instant now = Instant.now();
            periodical.doRun();
            final Document globalData = trigger(triggerOf("data.stream_ids", global)).get("data", Document.class);
            final Document ownData = trigger(triggerOf("data.stream_ids", own)).get("data", Document.class);
            // A stream with its own retention gets a separate trigger and is left out of the
            // global one.
            assertFalse(globalData.getList("stream_ids", String.class).contains(own));
            // Global retention of 30 days: the cutoff is about now minus 30 days, and 2 days for
            // "own".
            assertCutoff(now.minus(Duration.ofDays(30)), globalData);
            assertCutoff(now.minus(Duration.ofDays(2)), ownData);
            // The stream whose archiving was disabled gets no trigger.
            assertEquals(0, collection("scheduler_triggers").countDocuments(Filters.eq("data.stream_ids", off)));
        } finally {
            backends().writeConfig(new DataWarehouseConfig(null));
            settle(() -> runtime().activeCatalog().isEmpty());
            backends().deleteBackend(backend);
        }
    }

    @Test
    void migrationsRanOnceAndInstantArchivingLeftoversGoOnRerun() {
        // Each listed migration must be recorded exactly once in the migrations collection.
        for (String name : List.of("V20240715065605_DeleteInstantArchving", "V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig",
                "V20240813151532_MigrateDWHRestoreJob", "V20250210101120_MigrateDwhUserToDataLakeUser",
                "V20250213172943_MigrateJobDefinitionTitlesAndDescriptions", "V20250314105000_AssignBackendToCluster")) {
            assertEquals(1, collection("migrations").countDocuments(Filters.eq("name", "org.zennoren.plugins.datawarehouse.migration." + name)), name);
        }
        // Leftovers of the old instant archiving are seeded: a catalog row, two table rows and two
        // namespace-property rows under "old", and a restore job definition.
        collection("instant_archiving_catalog").insertOne(new Document("stream_id", "s"));
        for (String namespace : List.of("instant-archiving.streams", "kept-instant-archiving")) {
            collection("iceberg_archive_tables").insertOne(new Document("backend_id", "old").append("namespace", namespace).append("table_name", "t"));
            collection("iceberg_archive_table_namespace_properties").insertOne(new Document("backend_id", "old").append("namespace", namespace));
        }
        collection("scheduler_job_definitions").insertOne(new Document("title", "Restore").append("config", new Document("type", "instant-archiving-restore-v1")));
        final V20240715065605_DeleteInstantArchving migration = injector().getInstance(V20240715065605_DeleteInstantArchving.class);

        // The completion marker is already stored, so this first run changes nothing and both
        // "old" table rows remain.
        migration.upgrade();
        assertEquals(2, collection("iceberg_archive_tables").countDocuments(Filters.eq("backend_id", "old")));
        // Removing the marker makes the next upgrade do its cleanup again.
        injector().getInstance(ClusterConfigService.class).remove(V20240715065605_DeleteInstantArchving.MigrationCompleted.class);
        migration.upgrade();
        assertFalse(TestServer.database().listCollectionNames().into(new ArrayList<>()).contains("instant_archiving_catalog"));
        // After the rerun, each table keeps only the "kept-instant-archiving" row. The test then
        // deletes what it seeded.
        for (String tables : List.of("iceberg_archive_tables", "iceberg_archive_table_namespace_properties")) {
            assertEquals(List.of("kept-instant-archiving"), collection(tables).find(Filters.eq("backend_id", "old"))
                    .map(d -> d.getString("namespace")).into(new ArrayList<>()));
            collection(tables).deleteMany(Filters.eq("backend_id", "old"));
        }
        assertEquals(0, collection("scheduler_job_definitions").countDocuments(Filters.eq("config.type", "instant-archiving-restore-v1")));
        // The rerun writes the completion marker back.
        assertNotNull(injector().getInstance(ClusterConfigService.class).get(V20240715065605_DeleteInstantArchving.MigrationCompleted.class));
    }

    @Test
    void licensedRetrievalsAnswer402() {
        // Payment Required is answered for range retrieval, retrieval by message id and the
        // single-message query, even with placeholder stream and message ids.
        assertEquals(402, call("POST", JOBS + "retrieve?" + RANGE, "{\"stream_ids\":[\"s\"]}", ADMIN).statusCode());
        assertEquals(402, call("POST", JOBS + "retrieve_messages_by_id",
                "{\"stream_id\":\"s\",\"messages\":[{\"id\":\"m\",\"timestamp\":\"2024-01-01T00:00:00.000Z\"}]}", ADMIN).statusCode());
        assertEquals(402, call("POST", "data_warehouse/query/single_message", "{\"stream_id\":\"s\"}", ADMIN).statusCode());
    }

    private static DataLakeBackendService backends() {
        return injector().getInstance(DataLakeBackendService.class);
    }

    private static DataLakeRuntimeService runtime() {
        return injector().getInstance(DataLakeRuntimeService.class);
    }

    /**
     * Waits for the condition, then for the runtime's loop to wait for the next config event: a config
     * change that interrupts the loop while it talks to MongoDB fails the runtime for good.
     */
    private static void settle(BooleanSupplier condition) throws Exception {
        // The condition is met first. Then every thread's stack is scanned for
        // DataLakeRuntimeService.run.
        await(condition);
        await(() -> Thread.getAllStackTraces().values().stream().anyMatch(frames -> {
            // The scan starts at 1 because it needs the caller frame i-1. A stack where run is on
            // top, or where run is absent, does not count as waiting.
            for (int i = 1; i < frames.length; i++) {
                if (frames[i].getClassName().equals(DataLakeRuntimeService.class.getName()) && frames[i].getMethodName().equals("run")) {
                    // The frame just above run must be in java.util.concurrent, which means the
                    // loop is blocked waiting rather than doing work.
                    return frames[i - 1].getClassName().startsWith("java.util.concurrent.");
                }
            }
            return false;
        }));
    }

    /** An fs-1 backend on a new temporary folder; its id. */
    private static String saveBackend() throws Exception {
        return backends().saveBackend(DataLakeBackendConfig.builder().title(unique("lake"))
                .settings(FSBackendSettingsDTO.builder().outputPath(Files.createTempDirectory("lake").toString()).build()).build()).id();
    }

    private static void writeConfig(String backend, boolean optimize, Duration interval, Duration retention) {
        // Only the backend, the optimize flag with its interval, and the retention vary. Every
        // other setting is fixed for these tests.
        backends().writeConfig(new DataWarehouseConfig(backend, DataWarehouseConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL,
                DataWarehouseConfig.DEFAULT_ICEBERG_TARGET_SIZE, DataWarehouseConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DataWarehouseConfig.DEFAULT_PARQUET_PAGE_SIZE, DataWarehouseConfig.DEFAULT_JOURNAL_READER_BATCH_SIZE, optimize, interval,
                Optional.empty(), true, -1, 1, 3, 2500, retention));
    }

    private static void catalogEntry(String streamId) {
        // A minimal catalog document with a random archive config id is enough for the optimize
        // endpoint to find the stream.
        collection("data_warehouse_catalog").insertOne(new Document("archive_config_id", new ObjectId().toHexString())
                .append("stream_id", streamId).append("last_known_stream_title", "Stream " + streamId));
    }

    private static String unique(String name) {
        // Appends the first 8 characters of a random UUID, giving names like "deleted-" followed
        // by 8 hex digits.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static Document trigger(String id) {
        // Returns null when no trigger has that id. The absence checks rely on this.
        return collection("scheduler_triggers").find(Filters.eq("_id", new ObjectId(id))).first();
    }

    private static String triggerOf(String field, String streamId) {
        // Takes the first trigger whose field matches. There is no null check, so it throws when
        // none exists yet.
        return collection("scheduler_triggers").find(Filters.eq(field, streamId)).first().getObjectId("_id").toHexString();
    }

    private static String awaitEnd(String id) throws Exception {
        // Any status starting with "RUN" counts as still going.
        await(() -> !trigger(id).getString("status").startsWith("RUN"));
        return trigger(id).getString("status");
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 150 times, 100 ms apart, which is about 15 seconds. The final assert checks
        // once more, so a condition met after the last sleep still passes.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "Condition not met in time");
    }

    private static List<String> progressIds(String path, String user) throws Exception {
        final JsonNode response = MAPPER.readTree(call("GET", path, null, user).body());
        final List<String> ids = new ArrayList<>();
        response.get("progress").forEach(progress -> ids.add(progress.get("id").asText()));
        // The in_progress count must equal the number of listed entries.
        assertEquals(ids.size(), response.get("in_progress").asInt());
        return ids;
    }

    private static void assertCutoff(Instant expected, Document data) {
        // timestamp_to must lie within 60 seconds of the expected cutoff, and the scheduled
        // deletion must not be a full delete.
        assertTrue(Math.abs(Duration.between(expected, Instant.parse(data.getString("timestamp_to"))).toSeconds()) < 60, data.toJson());
        assertFalse(data.getBoolean("full_delete"));
    }
}
