package org.zennoren.plugins.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.net.http.HttpResponse;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.graylog2.plugin.periodical.Periodical;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseCheckoutPeriodical;
import org.zennoren.plugins.license.drawdown.traffic.DrawdownLicenseTrafficPeriodical;

class LicenseResourceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIvbGljZW5zZS9lbnRlcnByaXNlIn0.c2lnbmF0dXJl";

    @BeforeEach
    void clean() {
        TestServer.get();
        List.of("licenses", "contracts", "remaining_traffic", "traffic", "cluster_config")
                .forEach(name -> collection(name).deleteMany(new Document()));
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    private static Date daysAgo(int days, int hour) {
        return Date.from(ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).minusDays(days).plusHours(hour).toInstant());
    }

    @Test
    void listsLicensesAndStatuses() throws Exception {
        assertEquals("[]", call("GET", "licenses").body());
        assertEquals(404, call("GET", "licenses/unknown-id").statusCode());
        assertEquals(0, json(call("GET", "licenses/status")).get("status").size());
        assertEquals(404, call("GET", "licenses/status/active").statusCode());
        final JsonNode page = json(call("GET", "licenses/status/paginated?query=abc&filters=subject:x&sort=issued_at&order=desc"));
        assertEquals("issued_at", page.get("sort").asText());
        assertEquals(0, page.get("total").asInt());
    }

    @Test
    void answersValidityAndStatusForSubject() throws Exception {
        final JsonNode validity = json(call("GET", "licenses/validity/for-subject?subject=/license/enterprise"));
        assertEquals(false, validity.get("valid").asBoolean());
        assertEquals(400, call("GET", "licenses/validity/for-subject?subject=").statusCode());
        assertEquals(404, call("GET", "licenses/status/for-subject?subject=/license/enterprise").statusCode());
        assertEquals(400, call("GET", "licenses/status/for-subject").statusCode());
    }

    @Test
    void refusesTokensThatFailVerification() throws Exception {
        final HttpResponse<String> upload = call("POST", "licenses", TOKEN, ADMIN);
        assertEquals(400, upload.statusCode());
        assertTrue(json(upload).get("message").asText().startsWith("Unable to use invalid license: "));
        assertEquals(0, collection("licenses").countDocuments());

        final JsonNode verification = json(call("POST", "licenses/verify", "not-a-token", ADMIN));
        assertTrue(verification.get("license").isNull());
        assertTrue(verification.get("error_message").asText().contains("Invalid compact JWT string"));
    }

    @Test
    void deletesLicensesAndContracts() throws Exception {
        assertEquals(400, call("DELETE", "licenses").statusCode());
        assertEquals(204, call("DELETE", "licenses?license_id=unknown").statusCode());

        final Document contract = new Document("token_subject", "contract-1")
                .append("start_date", daysAgo(10, 0)).append("end_date", daysAgo(-10, 0)).append("license_ids", List.of());
        collection("contracts").insertOne(contract);
        final String contractId = contract.getObjectId("_id").toHexString();
        collection("remaining_traffic").insertOne(new Document("contract_id", contractId)
                .append("date", daysAgo(1, 0)).append("remaining_traffic", 10L).append("traffic_type", "contract"));

        assertEquals(204, call("DELETE", "licenses?contract_id=" + contractId).statusCode());
        assertEquals(0, collection("contracts").countDocuments());
        assertEquals(0, collection("remaining_traffic").countDocuments());
        assertEquals(404, call("DELETE", "licenses?contract_id=" + contractId).statusCode());
    }

    @Test
    void readsAndAcknowledgesTrafficWarnings() throws Exception {
        assertTrue(json(call("GET", "licenses/traffic-limit-violations")).get("state").isNull());
        assertEquals(204, call("PUT", "licenses/traffic-limit-violations/acknowledgement").statusCode());
        assertEquals(30, json(call("GET", "licenses/traffic-limit-violations/settings")).get("lookback_days").asInt());
        assertEquals(204, call("PUT", "licenses/traffic-limit-violations/settings", "{\"lookback_days\":7}", ADMIN).statusCode());
        assertEquals(7, json(call("GET", "licenses/traffic-limit-violations/settings")).get("lookback_days").asInt());
        assertTrue(json(call("GET", "licenses/traffic-threshold")).get("state").isNull());
        assertEquals(204, call("PUT", "licenses/traffic-threshold/acknowledgement").statusCode());
    }

    @Test
    void fillsRemainingTrafficPerDay() throws Exception {
        collection("remaining_traffic").insertMany(List.of(
                new Document("contract_id", "c").append("date", daysAgo(1, 8)).append("remaining_traffic", 500L).append("traffic_type", "contract"),
                new Document("contract_id", "c").append("date", daysAgo(1, 20)).append("remaining_traffic", 400L).append("traffic_type", "contract"),
                new Document("contract_id", "c").append("date", daysAgo(2, 8)).append("remaining_traffic", 900L).append("traffic_type", "other")));

        final JsonNode remaining = json(call("GET", "licenses/traffic-remaining?days=3&includeToday=false"));
        assertEquals(3, remaining.size());
        final String day = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).minusDays(1).toInstant().toString();
        final String dayBefore = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).minusDays(2).toInstant().toString();
        assertEquals(400, remaining.get(day).asLong());
        assertEquals(0, remaining.get(dayBefore).asLong());
    }

    @Test
    void sumsConsumedTraffic() throws Exception {
        collection("traffic").insertMany(List.of(
                new Document("bucket", daysAgo(0, 0)).append("output", 20L),
                new Document("bucket", daysAgo(3, 5)).append("output", 300L),
                new Document("bucket", daysAgo(20, 5)).append("output", 4000L),
                new Document("bucket", daysAgo(100, 5)).append("output", 50000L)));

        final JsonNode metrics = json(call("GET", "licenses/metrics"));
        assertEquals(20, metrics.get("consumed1_day").asLong());
        assertEquals(320, metrics.get("consumed7_days").asLong());
        assertEquals(4320, metrics.get("consumed30_days").asLong());
        assertEquals(54320, metrics.get("consumed365_days").asLong());
        assertTrue(metrics.get("total_provisioned").isNull());
        assertEquals(0, metrics.get("violations30_days").asLong());
    }

    @Test
    void needsPermissionAndCredentials() {
        assertEquals(403, call("GET", "licenses", null, READER).statusCode());
        assertEquals(200, call("GET", "licenses/traffic-threshold", null, READER).statusCode());
        assertEquals(401, call("GET", "licenses", null, null).statusCode());
    }

    @Test
    void registersThePeriodicals() {
        final Set<Class<?>> periodicals = TestServer.injector().getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {}))
                .stream().map(Object::getClass).collect(Collectors.toSet());
        assertTrue(periodicals.containsAll(Set.of(LicenseManagerPeriodical.class, LicenseReportPeriodical.class,
                DrawdownLicenseCheckoutPeriodical.class, DrawdownLicenseTrafficPeriodical.class)));
    }
}
