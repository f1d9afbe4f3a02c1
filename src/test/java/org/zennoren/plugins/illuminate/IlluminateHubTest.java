package org.zennoren.plugins.illuminate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.standin.HostConfiguration;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplate;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;
import org.zennoren.plugins.illuminate.status.IlluminateStatusPeriodical;

class IlluminateHubTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A bundle zip: manifest, one index with a template for OpenSearch 2, and processing pack p1 needing it. */
    static byte[] bundle(String version, boolean withLookup) throws Exception {
        final Map<String, Object> manifest = Map.of(
                "bundle", Map.of("id", "b", "version", version, "title", "Bundle " + version),
                "packs", List.of(Map.of("id", "p1", "title", "Pack one " + version, "version", "1.0.0",
                        "required_indices", List.of("i1"), "release_notes", "notes " + version)),
                "spotlight_packs", List.of(),
                "indices", List.of(Map.of("id", "i1", "index_set_title", "Ill " + version, "index_set_description", "d",
                        "index_set_prefix", "ill_" + version.replace('.', '_'), "index_set_template_file", "tpl.json", "stream_title", "Stream " + version, "stream_description", "d")));
        final Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("manifest.json", MAPPER.writeValueAsBytes(manifest));
        files.put("templates/opensearch/2/tpl.json", "{\"mappings\":{\"properties\":{\"f\":{\"type\":\"keyword\"}}}}".getBytes(StandardCharsets.UTF_8));
        if (withLookup) {
            files.put("processing/p1/lookup_tables.json", MAPPER.writeValueAsBytes(List.of(Map.of("id", "t1",
                    "name", "ill_table_" + version.replace('.', '_'), "title", "T", "description", "d", "file", "t.csv",
                    "key_column", "k", "value_column", "v"))));
            files.put("processing/p1/t.csv", "\"k\",\"v\"\n\"a\",\"1\"\n".getBytes(StandardCharsets.UTF_8));
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String upload(String version, boolean withLookup) throws Exception {
        return injector().getInstance(BundleManagementService.class)
                .upload(version + ".zip", new ByteArrayInputStream(bundle(version, withLookup))).version();
    }

    /** Enables the bundle, then installs its pack p1 (POST /bundles/{version}/packs), each time waiting for the task. */
    static JsonNode install(String version) throws Exception {
        final BundleManagementService service = injector().getInstance(BundleManagementService.class);
        awaitTask(() -> service.enableBundleWithPacks(version, new HashSet<>(), new HashSet<>(), null, TestServer.user(ADMIN)));
        return awaitTask(() -> service.installPacksForBundle(version, new HashSet<>(Set.of("p1")), new HashSet<>(), null, TestServer.user(ADMIN)));
    }

    interface Submit {
        void run() throws Exception;
    }

    static JsonNode awaitTask(Submit submit) throws Exception {
        final String before = json(call("GET", "bundles/installation_status")).path("started_at").asText();
        submit.run();
        for (int i = 0; i < 100; i++) {
            final JsonNode status = json(call("GET", "bundles/installation_status"));
            if (!status.path("install_in_progress").asBoolean() && !status.path("finished_at").isNull()
                    && !before.equals(status.path("started_at").asText())) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the installation did not finish");
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    @Test
    void templateProviderGivesTheBundleTemplateOnlyWhenAnEnabledPackNeedsTheIndex() throws Exception {
        final String version = upload("7.1.0", false);
        final IlluminateIndexTemplateProvider provider = injector().getInstance(IlluminateIndexTemplateProvider.class);
        final SearchVersion os2 = SearchVersion.parse("OPENSEARCH:2.19.0");
        final IndexSetConfig config = IndexSetConfig.builder().title("t").indexPrefix("ill_7_1_0").indexTemplateName("ill-template").build();
        assertFalse(install(version).path("failed").asBoolean());

        final IlluminateIndexTemplate template = provider.create(os2, config);
        assertEquals("{\"mappings\":{\"properties\":{\"f\":{\"type\":\"keyword\"}}}}", MAPPER.writeValueAsString(template.template()));
        assertThrows(IgnoreIndexTemplate.class, () -> provider.create(os2, config.toBuilder().indexPrefix("other").build()));
        injector().getInstance(BundleService.class).markPacksAsDisabled(version, Set.of("p1"), Set.of());
        assertThrows(IgnoreIndexTemplate.class, () -> provider.create(os2, config));
    }

    @Test
    void hubListsOnlyOpenBundlesServesNotesDownloadsAndFetchesTheLatest() throws Exception {
        final Path dir = Path.of(injector().getInstance(HostConfiguration.class).getIlluminateHubStandinDir());
        Files.createDirectories(dir.resolve("open"));
        Files.createDirectories(dir.resolve("standard_security"));
        Files.write(dir.resolve("open/b9.zip"), bundle("9.0.0", false));
        Files.write(dir.resolve("open/b10.zip"), bundle("10.0.0", false));
        Files.write(dir.resolve("standard_security/s11.zip"), bundle("11.0.0", false));

        final JsonNode hub = json(call("GET", "bundles/hub")).get("bundles");
        final List<String> versions = new java.util.ArrayList<>();
        hub.forEach(entry -> {
            assertEquals("open", entry.get("type").asText());
            versions.add(entry.get("version").asText());
        });
        assertTrue(versions.indexOf("10.0.0") >= 0 && versions.indexOf("10.0.0") < versions.indexOf("9.0.0"), versions.toString());
        assertFalse(versions.contains("11.0.0"));
        final JsonNode latest = json(call("GET", "bundles/hub/latest"));
        assertEquals("10.0.0", latest.get("version").asText());
        assertFalse(latest.get("installed").asBoolean());
        assertEquals("notes 9.0.0", json(call("GET", "bundles/hub/release_notes/9.0.0")).at("/packs/0/release_notes").asText());

        assertEquals(200, call("POST", "bundles/hub/9.0.0").statusCode());
        assertTrue(call("GET", "bundles").body().contains("\"version\":\"9.0.0\""));
        final HttpResponse<String> unknown = call("POST", "bundles/hub/12.0.0");
        assertEquals(403, unknown.statusCode());
        assertTrue(unknown.body().contains("404"), unknown.body());
        assertEquals(403, call("POST", "bundles/hub/11.0.0").statusCode());

        assertEquals(200, call("PUT", "bundles/hub/fetch_latest").statusCode());
        assertEquals("10.0.0", json(call("GET", "bundles/status")).get("cached_version").asText());
    }

    @Test
    void overridesOfInstalledCsvAdaptersAreSetAndRead() throws Exception {
        final String version = upload("8.0.0", true);
        assertFalse(install(version).path("failed").asBoolean());
        JsonNode adapter = null;
        for (JsonNode candidate : json(call("GET", "overrides"))) {
            if (candidate.get("name").asText().equals("ill_table_8_0_0")) {
                adapter = candidate;
            }
        }
        assertEquals("illuminate_csv", adapter.at("/config/type").asText());
        final String id = adapter.get("id").asText();
        assertEquals(204, call("POST", "overrides/" + id, "{\"overrides\":{\"a\":\"2\"}}", ADMIN).statusCode());
        assertEquals("2", json(call("GET", "overrides/" + id)).at("/overrides/a").asText());
        assertEquals(500, call("GET", "overrides/000000000000000000000000").statusCode());
        assertEquals(500, call("POST", "overrides/000000000000000000000000", "{\"overrides\":{}}", ADMIN).statusCode());
    }

    @Test
    void statusRestartPeriodicalMigrationsAndPermissions() throws Exception {
        TestServer.get();
        final JsonNode status = json(call("GET", "bundles/status"));
        assertTrue(status.has("active_version") && status.has("enabled_processing_packs") && status.has("checked_at"), status.toString());
        assertEquals(204, call("POST", "bundles/processing_restart").statusCode());
        assertEquals(1, injector().getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {})).stream()
                .filter(IlluminateStatusPeriodical.class::isInstance).count());
        assertEquals(7, collection("migrations").countDocuments(Filters.regex("name", "\\.illuminate\\.migrations\\.")));

        TestServer.createUser("ill-nobody", "N", "n@example.org", List.of("notifications:read"));
        TestServer.createUser("ill-uploader", "U", "u@example.org", List.of("illuminate_bundle_management:read", "illuminate_bundle_management:upload"));
        assertEquals(403, call("GET", "bundles/status", null, "ill-nobody").statusCode());
        assertEquals(403, call("GET", "bundles/hub", null, "ill-nobody").statusCode());
        assertEquals(403, call("GET", "overrides", null, "ill-nobody").statusCode());
        assertEquals(200, call("GET", "bundles/status", null, "ill-uploader").statusCode());
        assertEquals(403, call("PUT", "bundles/hub/fetch_latest", null, "ill-uploader").statusCode());
    }
}
