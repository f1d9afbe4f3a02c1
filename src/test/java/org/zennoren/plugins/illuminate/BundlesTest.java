package org.zennoren.plugins.illuminate;

import org.graylog2.indexer.indices.IndicesAdapter;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zennoren.plugins.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BundlesTest {
    /** A bundle zip: processing pack p1 (index "idx", lookup table "ports") and spotlight pack s1 (an entity with no facade), pack versions = bundle version. */
    static byte[] bundle(String version) {
        final String manifest = """
                {"bundle": {"id": "b", "version": "%1$s", "title": "Bundle %1$s"},
                 "packs": [{"id": "p1", "title": "Pack one", "description": "d", "is_core": false, "required_indices": ["idx"],
                   "required_streams": [], "version_requirements": [], "tags": ["a", "b"], "requirements": [], "version": "%1$s",
                   "category": "network", "input_types": ["syslog"], "license_types": []}],
                 "spotlight_packs": [{"id": "s1", "title": "Spot one", "description": "d", "path": "spotlight/s1.json", "is_core": false,
                   "requirements": [], "version_requirements": [], "tags": [], "version": "%1$s", "input_types": [], "license_types": []}],
                 "indices": [{"id": "idx", "index_set_title": "Idx", "index_set_description": "d", "index_set_prefix": "ill_idx",
                   "index_set_template_file": "t.json", "stream_title": "Idx stream", "stream_description": "s"}],
                 "streams": []}
                """.formatted(version);
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("manifest.json", manifest);
        files.put("templates/opensearch/2/t.json", "{\"mappings\": {\"properties\": {\"f\": {\"type\": \"keyword\"}}}}");
        files.put("processing/p1/lookup_tables.json", "[{\"id\": \"t1\", \"name\": \"ports\", \"title\": \"Ports\", \"description\": \"d\","
                + " \"file\": \"ports.csv\", \"key_column\": \"port\", \"value_column\": \"name\"}]");
        files.put("spotlight/s1.json", "{\"id\": \"cp1\", \"rev\": 1, \"name\": \"Spot\", \"summary\": \"s\", \"description\": \"d\","
                + " \"vendor\": \"v\", \"url\": \"u\", \"entities\": [{\"id\": \"e1\", \"type\": {\"name\": \"no_facade\", \"version\": \"1\"},"
                + " \"data\": {}, \"constraints\": []}]}");
        files.put("processing/p1/ports.csv", "port,name\n22,ssh\n");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static HttpResponse<String> upload(byte[] zip) {
        final String boundary = "bnd" + System.nanoTime();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(zip);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        final HttpRequest request = HttpRequest.newBuilder(TestServer.get().uri().resolve("/api/bundles/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (TestServer.ADMIN + ":" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        try {
            return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String call(String method, String path, String body, int status) {
        final HttpResponse<String> r = TestServer.call(method, "/api/bundles" + path, body, TestServer.ADMIN);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }

    /** Waits for the installer's task to finish and returns the installation status. */
    static String awaitInstall() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            final String status = call("GET", "/installation_status", null, 200);
            if (status.contains("\"install_in_progress\":false")) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("installation still running");
    }

    @Test
    @Order(1)
    void uploadListDelete() {
        HttpResponse<String> r = upload(bundle("1.0.0"));
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("1.0.0", r.body());
        r = upload(bundle("1.0.0"));
        assertEquals(403, r.statusCode(), r.body());
        assertTrue(r.body().contains("already exists"), r.body());
        assertEquals(403, upload(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}).statusCode());
        assertEquals("2.0.0", upload(bundle("2.0.0")).body());
        final String list = call("GET", "", null, 200);
        assertTrue(list.contains("\"version\":\"1.0.0\",\"title\":\"Bundle 1.0.0\",\"description\":null,") , list);
        assertTrue(list.matches("(?s).*\"version\":\"1.0.0\".*?\"enabled\":true,\"cached\":false.*\"version\":\"2.0.0\".*?\"enabled\":false,\"cached\":true.*"), list);
        call("DELETE", "/1.0.0", null, 400);
        call("DELETE", "/9.9.9", null, 404);
        call("DELETE", "/2.0.0", null, 204);
        assertTrue(!call("GET", "", null, 200).contains("2.0.0"));
    }

    @Test
    @Order(2)
    void packsFilters() {
        assertTrue(call("GET", "/1.0.0/packs?query=tags:a,b", null, 200).contains("\"total\":1,"));
        assertTrue(call("GET", "/1.0.0/packs?query=tags:z", null, 200).contains("\"total\":0,"));
        call("GET", "/9.9.9/packs", null, 404);
        assertTrue(call("GET", "/latest/search_packs?category=network&tags=a", null, 200).contains("\"pack_id\":\"p1\""));
        assertEquals("[]", call("GET", "/latest/search_packs?category=other", null, 200));
        assertTrue(call("GET", "/latest/search_packs_paginated?enabled=false&type=SPOTLIGHT", null, 200).contains("\"total\":1,"));
        assertTrue(call("GET", "/latest/summary", null, 200).contains("\"current_version\":\"1.0.0\""));
        assertEquals("{\"category\":[\"network\"],\"tags\":[\"a\",\"b\"]}",
                call("PUT", "/packs/filter_options", "{\"fields\":[\"category\",\"tags\"]}", 200));
    }

    @Test
    @Order(3)
    void installAndDisable() throws InterruptedException {
        // "active_bundle" names the enabled bundle: the task runs on its real version.
        call("POST", "/active_bundle", "{}", 204);
        String status = awaitInstall();
        assertTrue(status.contains("\"illuminate_version\":\"1.0.0\"") && status.contains("\"failed\":false"), status);
        call("POST", "/latest/enable_packs", "{\"processing_pack_ids\":[\"p1\"],\"spotlight_pack_ids\":[]}", 200);
        status = awaitInstall();
        assertTrue(status.contains("\"failed\":false") && status.contains("Pack one"), status);
        assertTrue(call("GET", "/1.0.0/packs", null, 200).contains("\"enabled\":true"));
        assertEquals(1, TestServer.collection("lut_tables").countDocuments(new org.bson.Document("name", "ports")));
        assertEquals(1, TestServer.collection("index_sets").countDocuments(new org.bson.Document("index_template_type", "illuminate_content")));
        call("POST", "/latest/disable_packs", "{\"processing_pack_ids\":[\"p1\"],\"spotlight_pack_ids\":[]}", 200);
        awaitInstall();
        assertTrue(call("GET", "/1.0.0/packs", null, 200).contains("\"enabled\":false"));
        assertEquals(0, TestServer.collection("lut_tables").countDocuments());
        // A lookup table name taken by another table refuses the processing packs.
        TestServer.collection("lut_tables").insertOne(new org.bson.Document("name", "ports").append("title", "Mine"));
        call("POST", "/latest/enable_packs", "{\"processing_pack_ids\":[\"p1\"],\"spotlight_pack_ids\":[]}", 200);
        status = awaitInstall();
        assertTrue(status.contains("\"failed\":true,\"error_message\":\"Lookup entities with the names [ports] already exist."), status);
        assertTrue(call("GET", "/1.0.0/packs", null, 200).contains("\"enabled\":false"));
        TestServer.collection("lut_tables").deleteMany(new org.bson.Document("title", "Mine"));
        call("POST", "/latest/enable_packs", "{\"processing_pack_ids\":[],\"spotlight_pack_ids\":[\"s1\"]}", 200);
        // A content pack entity with no facade fails its spotlight pack, which stays disabled.
        status = awaitInstall();
        assertTrue(status.contains("\"error_message\":\"Some Spotlight Packs failed to install. Spot one: [No facade for entity type <no_facade/1>]\""), status);
        assertTrue(call("GET", "/1.0.0/packs", null, 200).contains("\"pack_id\":\"s1\",\"title\":\"Spot one\",\"description\":\"d\",\"enabled\":false"));
    }

    @Test
    @Order(4)
    void upgradeAndPrevious() throws InterruptedException {
        call("POST", "/previous/enable_bundle", null, 403);
        call("POST", "/latest/enable_packs", "{\"processing_pack_ids\":[\"p1\"],\"spotlight_pack_ids\":[]}", 200);
        awaitInstall();
        assertEquals(200, upload(bundle("1.1.0")).statusCode());
        assertTrue(call("GET", "/latest/summary", null, 200).contains("\"latest_version\":\"1.1.0\",\"current_version\":\"1.0.0\""));
        final String packs = call("GET", "/latest/search_packs?update_available=true", null, 200);
        assertTrue(packs.contains("\"update_available\":true"), packs);
        call("POST", "/latest/enable_packs", "{\"processing_pack_ids\":[],\"spotlight_pack_ids\":[]}", 200);
        final String status = awaitInstall();
        assertTrue(status.contains("\"illuminate_version\":\"1.1.0\"") && status.contains("\"failed\":false"), status);
        assertTrue(call("GET", "/1.1.0/packs", null, 200).contains("\"pack_id\":\"p1\",\"title\":\"Pack one\",\"description\":\"d\",\"enabled\":true"));
        assertEquals("{\"version\":\"1.0.0\"}", call("GET", "/previous", null, 200));
        call("POST", "/previous/enable_bundle", null, 200);
        awaitInstall();
        assertTrue(call("GET", "/latest/summary", null, 200).contains("\"current_version\":\"1.0.0\""));
    }

    @Test
    @Order(5)
    void theIndexSetsFirstIndexHasTheTemplatesMappings() {
        // Made by the index set that installing pack p1 created (installAndDisable), from the bundle's OpenSearch 2 template.
        assertEquals(Map.of("properties", Map.of("f", Map.of("type", "keyword"))),
                TestServer.injector().getInstance(IndicesAdapter.class).getMapping("ill_idx_0"));
    }
}
