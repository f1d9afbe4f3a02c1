/*
 * Exercises the REST endpoints for per-stream archive configuration and the archive catalog
 * listing on the shared test server. Streams are inserted straight into the streams collection,
 * enabled through the enable endpoint, then read back through config, status and listing endpoints
 * as users with differing stream permissions. The catalog test builds Iceberg tables on a
 * file-system catalog with metadata-only data files whose metrics carry counts and time bounds,
 * runs the catalog refresh service, and checks counts, timestamps, sorting, paging and the removal
 * of orphaned entries. Before each test the configuration and catalog collections are emptied; the
 * stream and ids helpers are also reused by the deletion tests.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Metrics;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Types;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.archive.DataLakeReader;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettings;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;

class DataLakeConfigTest {
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A two-level namespace; each stream's table is named by its stream id inside it.
     */
    static final Namespace NAMESPACE = Namespace.of("data_lake", "streams");
    /**
     * A zoned timestamp type, whose bound values are encoded as microseconds since the epoch.
     */
    static final Types.TimestampType TIMESTAMP = Types.TimestampType.withZone();

    @BeforeEach
    void clean() {
        TestServer.get();
        // An empty filter matches every document; the streams collection is not cleared, so
        // streams of earlier tests remain.
        collection(DataLakeConfigurationService.COLLECTION_NAME).deleteMany(new Document());
        collection(DataLakeCatalogService.COLLECTION_NAME).deleteMany(new Document());
    }

    static String stream(String title) {
        // Inserted without _id, so the driver assigns an ObjectId, whose hex form is the id used
        // in URLs and permission strings.
        final Document stream = new Document("title", title);
        collection("streams").insertOne(stream);
        return stream.getObjectId("_id").toHexString();
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    static String ids(String... streamIds) {
        // Builds a JSON object left open so callers can close it or add fields, e.g. ids("a","b")
        // gives {"stream_ids":["a","b"] without the closing brace.
        return "{\"stream_ids\":[\"" + String.join("\",\"", streamIds) + "\"]";
    }

    static HttpResponse<String> enable(String user, boolean enabled, String... streamIds) {
        // Adds the enabled flag to the open object from ids and closes it.
        return call("POST", "data_warehouse/stream/config/enable", ids(streamIds) + ",\"enabled\":" + enabled + "}", user);
    }

    /** A table of the stream on the catalog; with records > 0 one data file of them between the two epoch seconds. */
    static TableIdentifier table(IcebergCatalog catalog, String streamId, long records, long fromSecond, long toSecond) {
        // The namespace is created once, on the first table.
        if (!catalog.namespaceExists(NAMESPACE)) {
            catalog.createNamespace(NAMESPACE, Map.of());
        }
        final TableIdentifier table = TableIdentifier.of(NAMESPACE, streamId);
        // The schema holds one required timestamp column with field id 1, the id that the metric
        // bounds below refer to.
        final Table created = catalog.createTable(table, new Schema(Types.NestedField.required(1, "timestamp", TIMESTAMP)));
        if (records > 0) {
            // Only metadata is appended and no Parquet file is written, so the path need not
            // exist. The bounds are seconds times 1_000_000: 1_700_000_000 becomes
            // 1_700_000_000_000_000 µs, which the listing reports as 2023-11-14T22:13:20.000Z.
            created.newAppend().appendFile(DataFiles.builder(PartitionSpec.unpartitioned()).withPath("/nowhere/" + streamId + ".parquet")
                    .withFormat(FileFormat.PARQUET).withFileSizeInBytes(100).withMetrics(new Metrics(records, null, null, null, null,
                            Map.of(1, Conversions.toByteBuffer(TIMESTAMP, fromSecond * 1_000_000)),
                            Map.of(1, Conversions.toByteBuffer(TIMESTAMP, toSecond * 1_000_000)))).build()).commit();
        }
        return table;
    }

    @Test
    void configuresStreamsTheUserMayEdit() throws Exception {
        final String a = stream("Alpha"), b = stream("Beta"), c = stream("Gamma");
        // Lake Editor may read and edit Alpha, only read Beta, and has no rights on Gamma.
        TestServer.createUser("lake-editor", "Lake Editor", "editor@example.org", List.of("data_lake:read", "data_lake_config:update",
                "streams:read:" + a, "streams:edit:" + a, "streams:read:" + b));

        // The request succeeds even though only Alpha is editable; Beta and Gamma are skipped, as
        // the 404 and the single stored document show.
        assertEquals(204, enable("lake-editor", true, a, b, c).statusCode());
        final JsonNode configA = json(call("GET", "data_warehouse/stream/" + a + "/config"));
        assertTrue(configA.get("enabled").asBoolean());
        assertEquals("Alpha", configA.get("last_known_stream_title").asText());
        assertEquals(404, call("GET", "data_warehouse/stream/" + b + "/config").statusCode());
        assertEquals(1, collection(DataLakeConfigurationService.COLLECTION_NAME).countDocuments());

        // Changing retention needs edit rights on the stream, so the editor is refused on Beta
        // while the admin succeeds.
        assertEquals(403, call("POST", "data_warehouse/stream/" + b + "/retention_time", "{\"retention_time\":\"P30D\"}", "lake-editor").statusCode());
        assertEquals(204, call("POST", "data_warehouse/stream/" + b + "/retention_time", "{\"retention_time\":\"P30D\"}", ADMIN).statusCode());
        // P30D is stored and returned as seconds: 30 × 86400 = 2592000.
        assertEquals(30 * 86400, json(call("GET", "data_warehouse/stream/" + b + "/config")).get("retention_time").asLong());
        // The configuration that setting retention created for Beta is not enabled.
        assertFalse(json(call("GET", "data_warehouse/stream/" + b + "/status")).get("enabled").asBoolean());
        assertEquals(204, enable(ADMIN, false, a).statusCode());
        assertFalse(json(call("GET", "data_warehouse/stream/" + a + "/status")).get("enabled").asBoolean());

        // Looking up configs needs read rights on every id asked: Alpha and Beta are readable,
        // while adding Gamma turns the whole request into 403.
        assertEquals(2, json(call("POST", "data_warehouse/stream/config", ids(a, b) + "}", "lake-editor")).size());
        assertEquals(403, call("POST", "data_warehouse/stream/config", ids(a, c) + "}", "lake-editor").statusCode());
        assertEquals(403, call("POST", "data_warehouse/stream/status", ids(a, c) + "}", "lake-editor").statusCode());
        // Three ids are asked, but the answer has two elements; only Alpha and Beta have a
        // configuration.
        assertEquals(2, json(call("POST", "data_warehouse/stream/status", ids(a, b, c) + "}", ADMIN)).size());
    }

    @Test
    void listsTheArchivesTheRefreshCatalogs() throws Exception {
        final String a = stream("Alpha"), b = stream("Beta"), c = stream("Gamma");
        assertEquals(204, enable(ADMIN, true, a, b, c).statusCode());
        final Path folder = Files.createTempDirectory("lake");
        final IcebergCatalog catalog = TestServer.injector().getInstance(IcebergCatalogFactory.class)
                .create(new DataLakeIcebergSettings("refresh-backend", DataLakeIcebergSettings.Type.FS, folder.toString(), Map.of()));
        // Alpha gets three records, Beta an empty table and Gamma no table at all.
        final TableIdentifier tableA = table(catalog, a, 3, 1_700_000_000L, 1_700_000_100L);
        table(catalog, b, 0, 0, 0);
        final DataLakeCatalogRefreshService refresh = TestServer.injector().getInstance(DataLakeCatalogRefreshService.Factory.class)
                .create(catalog, TestServer.injector().getInstance(DataLakeReader.Factory.class).create(catalog));
        refresh.refresh();
        // A second refresh adds no entries: the total below stays at three.
        refresh.refresh();

        final JsonNode all = json(call("GET", "data_warehouse?sort=last_known_stream_title"));
        assertEquals(3, all.get("total").asInt());
        final JsonNode alpha = all.get("elements").get(0);
        assertEquals("Alpha", alpha.get("last_known_stream_title").asText());
        assertEquals(tableA.toString(), alpha.get("iceberg_table_identifier").asText());
        assertEquals("refresh-backend", alpha.get("backend_id").asText());
        assertEquals(3, alpha.get("record_count").asLong());
        assertEquals("2023-11-14T22:13:20.000Z", alpha.get("min_timestamp").asText());
        final JsonNode beta = all.get("elements").get(1);
        assertEquals(TableIdentifier.of(NAMESPACE, b).toString(), beta.get("iceberg_table_identifier").asText());
        // Beta's table has no data files, so its count stays null rather than zero.
        assertTrue(beta.get("record_count").isNull());

        // In descending order the titles run Gamma, Beta, Alpha; with one per page, page 2 is
        // Beta, and the total still counts all three.
        final JsonNode page = json(call("GET", "data_warehouse?sort=last_known_stream_title&order=desc&per_page=1&page=2"));
        assertEquals(3, page.get("total").asInt());
        assertEquals("Beta", page.get("elements").get(0).get("last_known_stream_title").asText());
        // "gam" matches "Gamma" despite the different case.
        assertEquals(c, json(call("GET", "data_warehouse/stream?query=gam")).get("elements").get(0).get("stream_id").asText());
        TestServer.createUser("lake-reader", "Lake Reader", "reader@example.org", List.of("data_lake:read", "streams:read:" + a));
        // A user who may read only Alpha sees one entry in both listings.
        assertEquals(1, json(call("GET", "data_warehouse", null, "lake-reader")).get("total").asInt());
        assertEquals(1, json(call("GET", "data_warehouse/stream", null, "lake-reader")).get("total").asInt());
        assertEquals(403, call("GET", "data_warehouse", null, TestServer.READER).statusCode());
        assertEquals(3, json(call("GET", "data_warehouse/stream/" + a + "/archive")).get("record_count").asLong());
        // A new stream with no configuration and no entry has no archive.
        assertEquals(404, call("GET", "data_warehouse/stream/" + stream("Unarchived") + "/archive").statusCode());

        // Orphans: the entry of a deleted configuration goes unless it still has a table.
        final DataLakeConfigurationService configs = TestServer.injector().getInstance(DataLakeConfigurationService.class);
        // Alpha keeps an entry because its table exists; Gamma has none, so its entry goes, while
        // Beta keeps its configuration.
        configs.deleteByStreamId(a);
        configs.deleteByStreamId(c);
        refresh.refresh();
        assertEquals(Set.of(a, b), collection(DataLakeCatalogService.COLLECTION_NAME).distinct("stream_id", String.class).into(new HashSet<>()));
    }
}
