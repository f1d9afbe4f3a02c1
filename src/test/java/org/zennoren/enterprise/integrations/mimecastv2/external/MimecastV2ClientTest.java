/*
 * Runs the v2 client against a local HTTP server seeded with three click-log records for one
 * content type. It checks what reaches the record consumer, the returned count and latest
 * timestamp, and the messages given to the failure recorder. Each test builds its own client with
 * a chosen secret. JUnit's per-method instances give each test fresh failures and handed lists.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.graylog2.plugin.InputFailureRecorder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.enterprise.integrations.mimecast.external.model.LogsResult;
import org.zennoren.enterprise.integrations.mimecastv2.api.MimecastApi;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2ContentType;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import standin.mimecast.MimecastApiStandIn;

class MimecastV2ClientTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The fetch window, one day long in UTC.
     */
    private static final DateTime START = new DateTime(2026, 12, 1, 0, 0, DateTimeZone.UTC);
    private static final DateTime END = new DateTime(2026, 12, 2, 0, 0, DateTimeZone.UTC);

    private MimecastApiStandIn mimecast;
    private final List<String> failures = new ArrayList<>();
    private final List<JsonNode> handed = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        mimecast = new MimecastApiStandIn("client", "secret", 2);
        // Dated 10:00, 12:00 and 11:00, so the last record handed over is not the latest one.
        mimecast.addRecords(MimecastV2ContentType.TTP_URL.apiString(), "clickLogs", List.of(
                MAPPER.readTree("{\"url\":\"a\",\"date\":\"2026-12-01T10:00:00+0000\"}"),
                MAPPER.readTree("{\"url\":\"b\",\"date\":\"2026-12-01T12:00:00+0000\"}"),
                MAPPER.readTree("{\"url\":\"c\",\"date\":\"2026-12-01T11:00:00+0000\"}")));
    }

    @AfterEach
    void tearDown() {
        mimecast.close();
    }

    private MimecastV2Client client(String secret) {
        // Rewrites every request's scheme, host and port to point at the local server. The client
        // keeps its real base URL but never leaves the machine.
        final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(mimecast.port()).build())
                .build())).build();
        // Scalars is registered first so plain-text bodies are read as strings. Retrofit asks the
        // converters in order, and Jackson handles the rest.
        final MimecastApi api = new Retrofit.Builder().baseUrl("https://api.services.mimecast.com/").client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .build().create(MimecastApi.class);
        // Each failure message is kept for the assertions.
        return new MimecastV2Client(api, "client", secret, false, new InputFailureRecorder() {
            @Override
            public void setFailing(Class<?> causedBy, String message) {
                failures.add(message);
            }
        });
    }

    private LogsResult fetch(MimecastV2Client client) throws Exception {
        return client.fetchLogs(START, END, MimecastV2ContentType.TTP_URL, bytes -> {
            try {
                // Each record arrives as bytes. A parse failure is rethrown unchecked so it fails
                // the test.
                handed.add(MAPPER.readTree(bytes));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void fetchesEveryPageWithTheContentType() throws Exception {
        final LogsResult result = fetch(client("secret"));

        assertEquals(3, result.count());
        // The latest timestamp is the highest date, 12:00 from record b, not the date of the last
        // record handed over (c at 11:00).
        assertEquals(new DateTime(2026, 12, 1, 12, 0, DateTimeZone.UTC).getMillis(), result.latestTimestamp().getMillis());
        assertEquals(List.of("a", "b", "c"), handed.stream().map(r -> r.get("url").asText()).toList());
        // The client stamps each record with its content type.
        assertTrue(handed.stream().allMatch(r -> r.get("log_content_type").asText().equals("ttp_url")));
        assertTrue(failures.isEmpty());
    }

    @Test
    void stopsAtAnErrorPage() {
        mimecast.failFrom(MimecastV2ContentType.TTP_URL.apiString(), 2);

        // The timeout keeps a client that never returns from hanging the build.
        final LogsResult result = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> fetch(client("secret")));

        // Records fetched before the error page still count.
        assertEquals(2, result.count());
        assertEquals(List.of("Failed to refresh stream [{\"fault\":\"internal error\"}]. Response code: [500]"), failures);
    }

    @Test
    void recordsARefusedToken() throws Exception {
        final LogsResult result = fetch(client("wrong"));

        assertEquals(0, result.count());
        // With the token refused, nothing is read, and the latest timestamp falls back to the end
        // of the window.
        assertEquals(END, result.latestTimestamp());
        assertTrue(failures.get(0).startsWith("Failed to retrieve Mimecast access token. Response code: [401]"));
    }
}
