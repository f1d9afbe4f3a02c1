/*
 * Integration tests that drive the anomaly-detection client against the test server's cluster
 * through a detector's whole life: create, look up, start, search results, stop and delete. A
 * second test checks that deleting a stored detector config through the content-pack facade also
 * removes its detector from the cluster. Both tests take shared services from TestServer's
 * injector, so cluster and database state persists between them, and the first test expects no
 * detector to exist when it begins. Helpers build a client pinned to a chosen indexer version and
 * write raw anomaly results into the results index without going through the client.
 */
package org.zennoren.plugins.securityapp.anomaly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.bson.Document;
import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.security.jwt.IndexerJwtAuthToken;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

class OpenSearchClientTest {
    /**
     * Returns the first active indexer host as a base URL, which storeResult extends with an index
     * path.
     */
    private static String hosts() {
        return TestServer.injector().getInstance(SearchIndexerHostsService.class).getHosts().activeHosts().get(0).toString();
    }

    /**
     * Builds a client outside injection so the reported indexer version can be fixed per call; the
     * searchAnomalies assertions below show that this version changes which time field the search
     * filters on.
     */
    private static OpenSearchClient client(String version) {
        return new OpenSearchClientImpl(TestServer.injector().getInstance(ObjectMapper.class), new OkHttpClient(),
                TestServer.injector().getInstance(SearchIndexerHostsService.class), new ElasticsearchVersionProvider(version), new IndexerJwtAuthToken());
    }

    private static void storeResult(Map<String, Object> result) throws Exception {
        // POSTs the map as JSON to the results index's _doc endpoint, so the cluster assigns the
        // document id.
        final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(hosts() + "/.opendistro-anomaly-results/_doc"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(result))).build(), HttpResponse.BodyHandlers.ofString());
        // 201 means the document was created; the response body is passed as the failure message
        // so a rejected write shows the cluster's reason.
        assertEquals(201, response.statusCode(), response.body());
    }

    @Test
    void managesDetectorsOnTheCluster() throws Exception {
        final OpenSearchClient client = TestServer.injector().getInstance(OpenSearchClient.class);
        final DetectorMappingService mapping = TestServer.injector().getInstance(DetectorMappingService.class);
        // The empty result assumes no detector exists yet, so a detector left on the cluster by an
        // earlier run would fail this line.
        assertTrue(client.anomalyPluginInstalled());
        assertEquals(List.of(), client.queryDetectors("name", "*"));
        // Converts a stored definition to a config and then to the cluster's detector shape; a
        // config whose time field is null is refused with IllegalArgumentException.
        final DetectorConfig config = DetectorMappingService.mapDetectorToConfig(DetectorStoreTest.definition("cluster-logins", null));
        final AnomalyDetector detector = mapping.mapConfigToDetector(config);
        assertEquals("bytes_sum", detector.featureAttributes().get(0).aggregation().name());
        assertThrows(IllegalArgumentException.class, () -> mapping.mapConfigToDetector(config.toBuilder().timeField(null).build()));

        final DetectorResponse created = client.createAnomalyDetector(detector);
        // A second create with the same detector surfaces as OpenSearchClientException carrying a
        // 400 API error.
        final OpenSearchClientException taken = assertThrows(OpenSearchClientException.class, () -> client.createAnomalyDetector(detector));
        assertEquals(400, taken.getApiError().orElseThrow().status());
        assertEquals("cluster-logins", client.findDetectorById(created.id()).orElseThrow().anomalyDetector().name());
        assertTrue(client.findDetectorById("unknown").isEmpty());
        assertEquals(created.id(), client.findDetectorByName("cluster-logins").orElseThrow().id());
        assertEquals(List.of(), client.queryDetectors("name", "nothing*"));

        // A new detector reports DISABLED, and INIT right after it is started.
        assertEquals("DISABLED", client.getDetectorProfile(created.id(), true).state());
        client.startDetector(created.id());
        assertEquals("INIT", client.getDetectorProfile(created.id(), true).state());
        // Two results for this detector, graded 0.8 and 0.0, and one for a different detector, so
        // only the first is expected to count as an anomaly.
        storeResult(Map.of("detector_id", created.id(), "anomaly_grade", 0.8, "data_start_time", 1000, "approx_anomaly_start_time", 5000));
        storeResult(Map.of("detector_id", created.id(), "anomaly_grade", 0.0, "data_start_time", 1500, "approx_anomaly_start_time", 5500));
        storeResult(Map.of("detector_id", "other", "anomaly_grade", 0.9, "data_start_time", 1200, "approx_anomaly_start_time", 5200));
        assertEquals("RUNNING", client.getDetectorProfile(created.id(), false).state());
        // With the default client, the 4000–6000 window holds the approx_anomaly_start_time of all
        // three results, but only the 0.8 result matches, because the 0.0 grade and the other
        // detector's id are excluded. The 900–1100 window holds only data_start_time 1000, and
        // nothing matches. The 1.1.0 client does match that window, so it filters on
        // data_start_time, while the 2.0.0 client behaves like the default.
        assertEquals(1, client.searchAnomalies(created.id(), 4000, 6000, 0, 10).hits().hits().size());
        assertEquals(0, client.searchAnomalies(created.id(), 900, 1100, 0, 10).hits().hits().size());
        assertEquals(1, client("OPENSEARCH:1.1.0").searchAnomalies(created.id(), 900, 1100, 0, 10).hits().hits().size());
        assertEquals(1, client("OPENSEARCH:2.0.0").searchAnomalies(created.id(), 4000, 6000, 0, 10).hits().hits().size());
        // Deleting a started detector fails, so it is stopped before the delete succeeds.
        assertThrows(OpenSearchClientException.class, () -> client.deleteDetectorById(created.id()));
        client.stopDetector(created.id());
        client.deleteDetectorById(created.id());
        assertTrue(client.findDetectorById(created.id()).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void deletesInstalledDetectorsWithTheirClusterDetector() {
        final OpenSearchClient client = TestServer.injector().getInstance(OpenSearchClient.class);
        final DetectorConfigService configs = TestServer.injector().getInstance(DetectorConfigService.class);
        // Empties the config collection so the config saved below is the only one.
        TestServer.collection(DetectorConfigService.COLLECTION_NAME).deleteMany(new Document());
        final DetectorConfig config = configs.saveDetector(DetectorMappingService.mapDetectorToConfig(DetectorStoreTest.definition("installed", null))
                .toBuilder().scope("security_app").build());
        final DetectorResponse created = client.createAnomalyDetector(TestServer.injector().getInstance(DetectorMappingService.class).mapConfigToDetector(config));
        // Records the cluster id on the stored config, and the detector is started, before the
        // facade deletes it.
        configs.updateOpenSearchId(config, created.id());
        client.startDetector(created.id());
        // Looks up the content-pack facade for this entity type in the injected facade map; the
        // unchecked cast narrows the map's raw EntityFacade type.
        final EntityFacade<DetectorConfig> facade = (EntityFacade<DetectorConfig>) TestServer.injector()
                .getInstance(Key.get(new TypeLiteral<Map<ModelType, EntityFacade>>() {})).get(AdContentPackFacade.TYPE_V1);
        facade.delete(configs.getConfigurationById(config.id()).orElseThrow());
        assertTrue(client.findDetectorById(created.id()).isEmpty());
        assertTrue(configs.getConfigurationById(config.id()).isEmpty());
    }
}
