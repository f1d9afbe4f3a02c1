/*
 * Exercises the archive REST endpoints under /api/cluster/archives end to end against the shared
 * test server, along with the GCS settings validator and the GCS upload-size settings. Helpers
 * store file-system backends in MongoDB, archive fresh indices through FSBackendTest's index and
 * archive helpers, and read catalog entries back from ArchiveMetadataService, so each test can
 * compare HTTP answers with what was written. Requests go through TestServer.call, and json checks
 * the status before parsing; restore jobs are awaited by polling their scheduler triggers. cleanUp
 * runs after each test and clears the catalog, the stored backends and the archive config, so
 * totals and listings see only the current test's archives.
 */
package org.zennoren.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;
import static org.zennoren.plugins.archive.FSBackendTest.archive;
import static org.zennoren.plugins.archive.FSBackendTest.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.standin.HostConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.gcs.GcsBackendSettingsDTOV1;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.rest.ArchiveBackends;
import org.zennoren.plugins.archive.rest.ArchivesResource;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;

class ArchivesResourceTest {
    /**
     * Shared Jackson mapper that parses response bodies and writes the bulk-restore request body.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    @AfterEach
    void cleanUp() {
        // Without these deletions a later test would also count earlier archives, for example in
        // the total of 2 asserted after archiving on two backends; removing ArchiveConfig drops
        // the backend id a test stored in it.
        collection(ArchiveMetadataService.COLLECTION_NAME).deleteMany(new Document());
        collection(ArchiveBackends.COLLECTION_NAME).deleteMany(new Document());
        injector().getInstance(ClusterConfigService.class).remove(ArchiveConfig.class);
    }

    /** A file-system backend whose config is stored in MongoDB, archiving under root by year. */
    static FSBackend storedBackend() throws Exception {
        // A null id lets the insert assign one, which insertedIdAsString reads back; each call
        // makes its own temp root with ${year} as the only template part, so two stored backends
        // never write into the same tree.
        final ArchiveBackendConfig config = new ArchiveBackendConfig(null, "Local", "archives on this node",
                FSBackendSettingsDTO.create(Files.createTempDirectory("archives").resolve("${year}").toString()));
        final String id = MongoUtils.insertedIdAsString(injector().getInstance(MongoCollections.class)
                .collection(ArchiveBackends.COLLECTION_NAME, ArchiveBackendConfig.class).insertOne(config));
        // Resolves the backend from its stored config through ArchiveBackends, the same registry
        // resource() builds ArchivesResource with, and casts it because the settings are
        // file-system ones; orElseThrow fails the test if the new id is not found.
        return (FSBackend) injector().getInstance(ArchiveBackends.class).get(id).orElseThrow();
    }

    /** A new archive of a new index of the given number of documents; answers the archive id. */
    static String archived(FSBackend backend, int documents) throws Exception {
        // A fresh ObjectId hex keeps archive ids distinct across tests; one thread means one
        // segment, and the document count passed on is the count the archive must reach.
        final String archiveId = new ObjectId().toHexString();
        archive(backend, archiveId, index(documents), documents, 1);
        return archiveId;
    }

    /**
     * Looks up the catalog entry by backend and archive id, and fails the test when the archive
     * wrote none.
     */
    static CatalogEntryDTO entry(FSBackend backend, String archiveId) {
        return injector().getInstance(ArchiveMetadataService.class).findByBackendAndArchiveId(backend.id(), archiveId).orElseThrow();
    }

    /**
     * Recomputes the archive directory with FSBackendTest.CREATED_AT, the time archive always
     * passes, so the path matches where the files were written.
     */
    static Path directory(FSBackend backend, String archiveId) {
        return backend.outputPath(archiveId, FSBackendTest.CREATED_AT);
    }

    static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        // The body serves as the assertion message, so a wrong status shows the server's error
        // text; an empty body, as with 204 answers, yields null instead of a parse error.
        assertEquals(status, response.statusCode(), response.body());
        return response.body().isEmpty() ? null : MAPPER.readTree(response.body());
    }

    static List<String> values(JsonNode array) {
        final List<String> values = new ArrayList<>();
        // Collects each element's text, for plain string arrays such as the exported filenames.
        array.forEach(node -> values.add(node.asText()));
        return values;
    }

    static List<String> segments(FSBackend backend, String archiveId) {
        // Gives the segment paths in catalog order, the form the filename export is compared
        // against.
        return entry(backend, archiveId).segments().stream().map(SegmentDTO::path).toList();
    }

    static List<String> values(JsonNode array, String field) {
        final List<String> values = new ArrayList<>();
        // node.path never returns null, so an element without the field still adds an entry
        // instead of throwing.
        array.forEach(node -> values.add(node.path(field).asText()));
        return values;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times with 100 ms pauses, about 15 seconds in all; the final assertion
        // checks the condition again, so a timeout fails the test instead of passing silently.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String endpoint() {
        // Base URL of the local GCS endpoint, whose port is taken from HostConfiguration.
        return "http://127.0.0.1:" + injector().getInstance(HostConfiguration.class).getGcsStandinPort();
    }

    static GcsBackendSettingsDTOV1 gcs(String bucket, String outputPath) {
        // Points the settings at that endpoint with the same project id the Storage client uses in
        // the validator test.
        return GcsBackendSettingsDTOV1.builder().bucket(bucket).outputPath(outputPath)
                .endpointUri(URI.create(endpoint())).projectId("test-project").build();
    }

    static BackendSettingsValidator gcsValidator() {
        // Picks, from the Guice set binding of validators, the first one whose supported types
        // include the GCS type name; orElseThrow fails if none is bound.
        return injector().getInstance(Key.get(new TypeLiteral<Set<BackendSettingsValidator>>() {})).stream()
                .filter(validator -> validator.supportedTypes().contains(GcsBackendSettingsDTOV1.TYPE_NAME))
                .findFirst().orElseThrow();
    }

    /** This node's archive resource with the given licence check, everything else from the injector. */
    static ArchivesResource resource(ArchiveLicenseCheck licenseCheck) {
        // Built by hand rather than taken from the injector, so a test can supply its own licence
        // check while the other six collaborators stay real.
        return new ArchivesResource(injector().getInstance(ArchiveMetadataService.class), injector().getInstance(ArchiveBackends.class),
                injector().getInstance(ArchiveConfigProvider.class), licenseCheck,
                injector().getInstance(Indices.class), injector().getInstance(DBJobDefinitionService.class),
                injector().getInstance(DBJobTriggerService.class));
    }

    // Jobs

    @Test
    void listsTheArchivesOfAllBackendsAndOfOne() throws Exception {
        final FSBackend one = storedBackend(), two = storedBackend();
        final String first = archived(one, 3), second = archived(two, 2);

        // Without a backend id the listing covers both backends; the ids are compared as sets
        // because the order of this listing is not asserted.
        final JsonNode all = json(call("GET", "/api/cluster/archives"), 200);
        assertEquals(2, all.path("total").asInt());
        assertEquals(Set.of(first, second), Set.copyOf(values(all.path("archives"), "archive_id")));
        // The backend-scoped listing returns only that backend's archive, with its document count
        // of 2.
        final JsonNode ofTwo = json(call("GET", "/api/cluster/archives/backend/" + two.id()), 200);
        assertEquals(List.of(second), values(ofTwo.path("archives"), "archive_id"));
        assertEquals(2, ofTwo.path("archives").get(0).path("document_count").asInt());
    }

    @Test
    void catalogPagesSortsAndQueriesExportsFilenamesAndChecksAvailability() throws Exception {
        final FSBackend backend = storedBackend();
        // Counts of 1, 2 and 3 give a known order when sorting by document_count.
        final String small = archived(backend, 1), middle = archived(backend, 2), large = archived(backend, 3);

        // Page 1 of size 2 in ascending order holds the two smallest archives, while total still
        // counts all 3 matching archives, not just the page.
        final JsonNode first = json(call("GET", "/api/cluster/archives/catalog?page=1&per_page=2&sort=document_count&order=asc"), 200);
        assertEquals(3, first.path("total").asInt());
        assertEquals(List.of(small, middle), values(first.path("archives"), "archive_id"));
        final JsonNode second = json(call("GET", "/api/cluster/archives/catalog?page=2&per_page=2&sort=document_count&order=asc"), 200);
        assertEquals(List.of(large), values(second.path("archives"), "archive_id"));
        final String middleIndex = entry(backend, middle).indexName();
        // Each index() name is unique, so a query for one index name matches one archive; sending
        // the name upper-cased shows that the catalog query ignores case.
        final JsonNode queried = json(call("GET", "/api/cluster/archives/catalog?query=" + middleIndex.toUpperCase()), 200);
        assertEquals(List.of(middle), values(queried.path("archives"), "archive_id"));

        // The filename export for a query lists that archive's segment paths in catalog order.
        final JsonNode export = json(call("GET", "/api/cluster/archives/catalog/export/filename?query=" + middleIndex), 200);
        assertEquals(segments(backend, middle), values(export.path("filenames")));
        // Each archive here has one segment, so limit=2 sorted by document_count with no order
        // yields large's files and then middle's, largest first.
        final List<String> largest = new ArrayList<>(segments(backend, large));
        largest.addAll(segments(backend, middle));
        assertEquals(largest, values(json(call("GET", "/api/cluster/archives/catalog/export/filename?limit=2&sort=document_count"), 200).path("filenames")));

        // Deleting the archive's metadata file turns availability from true to false while the
        // catalog entry stays, so the answer comes from the backend's files.
        final String entryId = entry(backend, large).id();
        assertTrue(json(call("GET", "/api/cluster/archives/catalog/" + entryId + "/available"), 200).path("available").asBoolean());
        Files.delete(directory(backend, large).resolve(ArchiveConfig.createDefault().metadataFilename()));
        assertFalse(json(call("GET", "/api/cluster/archives/catalog/" + entryId + "/available"), 200).path("available").asBoolean());
    }

    @Test
    void catalogIsRebuiltFromTheMetadataFiles() throws Exception {
        final FSBackend one = storedBackend(), two = storedBackend();
        final String first = archived(one, 2), second = archived(two, 1);
        // Deleting the catalog leaves only the files on disk, so the rebuild has to recover both
        // entries from the metadata files of both backends.
        collection(ArchiveMetadataService.COLLECTION_NAME).deleteMany(new Document());

        // A 204 answer carries no body, so json returns null and only the status is checked.
        json(call("POST", "/api/cluster/archives/catalog/rebuild"), 204);
        assertEquals(2, entry(one, first).documentCount());
        assertEquals(1, entry(two, second).documentCount());
        assertEquals(2, json(call("GET", "/api/cluster/archives"), 200).path("total").asInt());
    }

    @Test
    void archivingAnswersTheLeadersLicenceErrorAndArchivesBehindTheCheck() throws Exception {
        // No licence is stored (a licence test may leave one that does not parse).
        collection("licenses").deleteMany(new Document());
        // With no licence stored and no archive config, the endpoint answers 402 with this message
        // and leaves the index in place.
        final String index = index(4);
        final JsonNode refused = json(call("POST", "/api/cluster/archives/" + index + "?index_action=DELETE"), 402);
        assertEquals("Not archiving index because license is invalid", refused.path("message").asText());
        assertTrue(injector().getInstance(Indices.class).exists(index));

        final FSBackend backend = storedBackend();
        // Stores an archive config naming this backend, the one archiveIndex archives into.
        injector().getInstance(ClusterConfigService.class).write(ArchiveConfig.createDefault().toBuilder().backendId(backend.id()).build());
        // An anonymous check that always reports a valid licence, so the call below passes the
        // licence gate.
        final ArchiveLicenseCheck licensed = new ArchiveLicenseCheck(injector().getInstance(LicenseManager.class)) {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        // Calling the resource directly skips the HTTP licence path; CLOSE has to archive all 4
        // documents, write the metadata file and close the index rather than delete it.
        final CatalogEntryDTO entry = resource(licensed).archiveIndex(index, IndexAction.CLOSE);
        assertEquals(index, entry.indexName());
        assertEquals(4, entry.documentCount());
        assertTrue(Files.exists(backend.outputPath(entry.archiveId(), entry.createdAt()).resolve(ArchiveConfig.createDefault().metadataFilename())));
        assertTrue(injector().getInstance(Indices.class).isClosed(index));
    }

    @Test
    void restoresIndexTheArchivedDocumentsAsSchedulerJobs() throws Exception {
        final FSBackend backend = storedBackend();
        final String archiveId = archived(backend, 5), other = archived(backend, 2);
        // The name the restore should write to, derived by IndexTools from the archived index name
        // and the archive index set.
        final String restoredIndex = injector().getInstance(IndexTools.class)
                .restoredIndexName(entry(backend, archiveId).indexName(), injector().getInstance(ArchiveIndexSetProvider.class).get().orElseThrow());

        // Restore answers with a scheduler trigger id as job_id; once it completes, the restored
        // index holds all 5 documents with their original fields, such as doc-3's message.
        final JsonNode job = json(call("POST", "/api/cluster/archives/" + archiveId + "/restore"), 200);
        awaitComplete(job.path("job_id").asText());
        assertEquals(5, collection(restoredIndex).countDocuments());
        assertEquals("message 3", collection(restoredIndex).find(new Document("_id", "doc-3")).first().getString("message"));

        // The backend-scoped restore of the other archive also runs to completion.
        awaitComplete(json(call("POST", "/api/cluster/archives/backend/" + backend.id() + "/" + other + "/restore"), 200).path("job_id").asText());
        // The bulk restore answers one element per archive id, in the order sent, each with its
        // own job to await.
        final JsonNode bulk = json(call("POST", "/api/cluster/archives/bulkrestore",
                MAPPER.writeValueAsString(Map.of("backend_id", backend.id(), "archive_ids", List.of(archiveId, other))), ADMIN), 200);
        assertEquals(List.of(archiveId, other), values(bulk, "archive_id"));
        for (JsonNode restore : bulk) {
            awaitComplete(restore.path("job_id").asText());
        }
    }

    static void awaitComplete(String triggerId) throws InterruptedException {
        // Completion is read from the status field of the trigger document, looked up by its
        // ObjectId in the scheduler's trigger collection.
        await(() -> "COMPLETE".equals(collection(DBJobTriggerService.COLLECTION_NAME).find(new Document("_id", new ObjectId(triggerId))).first().getString("status")));
    }

    @Test
    void deleteRemovesSegmentsMetadataDirectoryAndEntry() throws Exception {
        final FSBackend backend = storedBackend();
        final String archiveId = archived(backend, 3), other = archived(backend, 1);

        // Deleting by archive id removes the archive directory and its catalog entry.
        json(call("DELETE", "/api/cluster/archives/" + archiveId), 204);
        assertFalse(Files.exists(directory(backend, archiveId)));
        assertTrue(injector().getInstance(ArchiveMetadataService.class).findByArchiveId(archiveId).isEmpty());

        // The backend-scoped delete does the same for the other archive and leaves the catalog
        // empty.
        json(call("DELETE", "/api/cluster/archives/backend/" + backend.id() + "/" + other), 204);
        assertFalse(Files.exists(directory(backend, other)));
        assertEquals(0, json(call("GET", "/api/cluster/archives"), 200).path("total").asInt());
    }

    @Test
    void gcsSettingsValidatorChecksBucketUnchangeableSettingsPathsAndType() throws Exception {
        // A Storage client against the local endpoint creates a bucket with a unique name, so the
        // validator can find it.
        final Storage storage = StorageOptions.newBuilder().setHost(endpoint()).setProjectId("test-project").build().getService();
        final String bucket = "archive-" + new ObjectId().toHexString();
        storage.create(BucketInfo.of(bucket));
        final BackendSettingsValidator validator = gcsValidator();

        // A null second argument validates new settings, and ${year} is an accepted template
        // variable.
        assertFalse(validator.validate(gcs(bucket, "archives/${year}"), null).failed());
        assertEquals(Map.of("bucket", List.of("Bucket does not exist!")), validator.validate(gcs("no-such-bucket", "archives"), null).getErrors());
        // Previous settings with another bucket and path make both fields unchangeable; the bucket
        // check still runs and adds its error after the unchangeable one.
        assertEquals(Map.of("output_path", List.of("Setting cannot be modified!"), "bucket", List.of("Setting cannot be modified!", "Bucket does not exist!")),
                validator.validate(gcs("other-bucket", "moved"), gcs(bucket, "archives")).getErrors());
        // A relative spool directory and the ${week} variable are each rejected under their own
        // field.
        assertEquals(Map.of("spool_directory", List.of("Path must be absolute!"), "output_path", List.of("Invalid template variable in path!")),
                validator.validate(gcs(bucket, "archives/${week}").toBuilder().spoolDirectory("spool").build(), null).getErrors());
        // File-system settings given to the GCS validator fail with a type error.
        final ValidationResult other = validator.validate(FSBackendSettingsDTO.create("/tmp/archives"), null);
        assertTrue(other.getErrors().get("type").get(0).startsWith("Unsupported type passed"));
    }

    @Test
    void tooSmallGcsUploadSizesStopTheSettings() {
        // Processes ArchiveModule's config beans with only this setting, so 10mb is checked
        // against the 20 megabyte minimum and processing throws.
        final ValidationException chunk = assertThrows(ValidationException.class, () -> new JadConfig(new InMemoryRepository(
                Map.of("archive_gcs_parallel_composite_upload_min_chunk_size", "10mb")), new ArchiveModule().getConfigBeans().toArray()).process());
        assertEquals("Parameter archive_gcs_parallel_composite_upload_min_chunk_size should be not less than 20 megabytes (found 10 megabytes)", chunk.getMessage());
        // 199mb falls just under the 200 megabyte minimum for the composite upload threshold.
        final ValidationException threshold = assertThrows(ValidationException.class, () -> new JadConfig(new InMemoryRepository(
                Map.of("archive_gcs_parallel_composite_upload_file_size_threshold", "199mb")), new ArchiveModule().getConfigBeans().toArray()).process());
        assertTrue(threshold.getMessage().contains("should be not less than 200 megabytes"), threshold.getMessage());
    }

    // Error paths

    @Test
    void readingNeedsArchiveRead() throws Exception {
        // The READER user gets 403 on the listing, the catalog, availability and rebuild alike;
        // json only checks the status.
        json(call("GET", "/api/cluster/archives", null, READER), 403);
        json(call("GET", "/api/cluster/archives/catalog", null, READER), 403);
        json(call("GET", "/api/cluster/archives/catalog/" + new ObjectId().toHexString() + "/available", null, READER), 403);
        json(call("POST", "/api/cluster/archives/catalog/rebuild", null, READER), 403);
    }

    @Test
    void unknownEntriesArchivesAndActionsAreNotFound() throws Exception {
        final FSBackend backend = storedBackend();
        // Random ObjectIds match no catalog entry, archive or restore target, so each of these
        // calls answers 404.
        json(call("GET", "/api/cluster/archives/catalog/" + new ObjectId().toHexString() + "/available"), 404);
        json(call("POST", "/api/cluster/archives/" + new ObjectId().toHexString() + "/restore"), 404);
        json(call("POST", "/api/cluster/archives/backend/" + backend.id() + "/unknown/restore"), 404);
        json(call("POST", "/api/cluster/archives/bulkrestore", "{\"backend_id\":\"" + backend.id() + "\",\"archive_ids\":[\"unknown\"]}", ADMIN), 404);
        json(call("DELETE", "/api/cluster/archives/unknown"), 404);
        // index(1) creates the index, so this 404 does not come from an unknown index name.
        json(call("POST", "/api/cluster/archives/" + index(1) + "?index_action=ARCHIVE"), 404);
    }

    @Test
    void anotherBackendsArchiveAndUnknownExportsAreBadRequests() throws Exception {
        final FSBackend one = storedBackend(), two = storedBackend();
        final String archiveId = archived(one, 2);
        // Deleting an archive through a backend it does not belong to answers 400 naming that
        // backend, and the files and the catalog entry stay.
        final JsonNode refused = json(call("DELETE", "/api/cluster/archives/backend/" + two.id() + "/" + archiveId), 400);
        assertTrue(refused.path("message").asText().contains("does not belong to backend <" + two.id() + ">"));
        assertTrue(Files.exists(directory(one, archiveId)));
        assertEquals(archiveId, entry(one, archiveId).archiveId());
        // The size export with no parameters is a bad request.
        json(call("GET", "/api/cluster/archives/catalog/export/size"), 400);
    }
}
