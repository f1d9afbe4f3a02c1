/*
 * Pulls Mimecast log records over HTTP using a client-credentials bearer token and passes each
 * record to a consumer supplied by the caller. fetchLogs runs a paging loop. For each page,
 * generateRequestBody builds the JSON filter for the content type and page token, and the request
 * goes through RetrofitHTTPCall with accessToken() supplying a cached token.
 * extractLogsFromResponse then splits the response into records. Each record is tagged with its
 * content type before it is handed on. extractTimestampFromResponse sets the returned high-water
 * timestamp, and extractPageTokenFromResponse decides whether another page is requested. The token
 * and its expiry are mutable, unsynchronized fields reused across fetchLogs calls.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.util.Lists;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.mimecast.external.model.LogsResult;
import org.zennoren.enterprise.integrations.mimecastv2.api.MimecastApi;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2ContentType;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2Property;
import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.zennoren.enterprise.integrations.services.RetrofitHTTPCall;
import org.zennoren.enterprise.integrations.symantecedr.external.model.SymantecEDRProperty;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class MimecastV2Client {
    private static final Logger LOG = LoggerFactory.getLogger(MimecastV2Client.class);
    private final MimecastApi rawRestApi;
    /**
     * Stored with the "Bearer " prefix already applied, and null until the first successful token
     * request.
     */
    private String currentAccessToken;
    /**
     * Starts an hour in the past so that the very first accessToken() call always requests a
     * token.
     */
    private DateTime tokenExpiration = DateTime.now(DateTimeZone.UTC).minusMinutes(60);
    private final String clientId;
    private final String clientSecret;
    private final boolean enableRetries;
    private final InputFailureRecorder failureRecorder;
    private final ObjectMapper objectMapper;

    private static final String INPUT_NAME = "Mimecast V2";


    public MimecastV2Client(
            MimecastApi rawRestApi,
            String clientId,
            String clientSecret,
            boolean enableRetries,
            InputFailureRecorder failureRecorder
    ) {
        this.rawRestApi = rawRestApi;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.enableRetries = enableRetries;
        this.failureRecorder = failureRecorder;
        this.objectMapper = new ObjectMapper();
    }

    // Returns the cached bearer token, requesting a new one once the current token has expired.
    private String accessToken() {
        // The token is refreshed only once the expiry instant has passed, with no safety margin
        // before it.
        if (tokenExpiration.isBefore(DateTime.now(DateTimeZone.UTC))) {
            LOG.debug("Mimecast authorization token expired, obtaining new token");
            Supplier<Call<JsonNode>> call = () -> rawRestApi.getMimecastToken(MimecastV2Property.TOKEN_URL, clientId, clientSecret, "client_credentials");
            final Response<JsonNode> response = RetrofitHTTPCall.doCall(call, enableRetries, failureRecorder, INPUT_NAME);
            if (response.isSuccessful() && response.body() != null) {
                currentAccessToken = "Bearer " + response
                        .body()
                        .get(SymantecEDRProperty.ACCESS_TOKEN)
                        .asText();
                // expires_in is read as seconds. For example, 1800 moves the expiry to 30 minutes
                // after now.
                int expires_in = response.body().get("expires_in").asInt();
                tokenExpiration = DateTime
                        .now(DateTimeZone.UTC)
                        .plusSeconds(expires_in);
                LOG.debug("A new token was obtained and will expire at [{}]. ", tokenExpiration);
            } else {
                try (ResponseBody errorBody = response.errorBody()) {
                    final String errorMessage = StringUtils.f(
                            "Failed to retrieve Mimecast access token. Response code: [%d]. [%s]",
                            response.code(),
                            ErrorUtil.getError(errorBody)
                    );
                    // On failure neither field changes, so the previous token (or null) is
                    // returned. The expiry is still in the past, so the next call tries again.
                    failureRecorder.setFailing(this.getClass(), errorMessage);
                }
            }
        }
        return currentAccessToken;
    }

    /**
     * Pages through one content type between startTime and endTime, handing each record to
     * messageHandler as UTF-8 JSON. Returns the record count and the latest record timestamp, or
     * endTime when no timestamp was found. Paging stops on an empty page, on an error page, or when no next-page
     * token is returned.
     */
    public LogsResult fetchLogs(DateTime startTime,
                                DateTime endTime,
                                MimecastV2ContentType contentType,
                                Consumer<byte[]> messageHandler)
            throws Exception {
        LOG.debug("Fetching [{}] logs for Mimecast input from [{}] to [{}].",
                  contentType.displayString(), startTime, endTime);
        // Starts at zero and gains one per record handed to messageHandler. This is the count
        // reported in LogsResult.
        AtomicInteger totalProcessRecords = new AtomicInteger();
        totalProcessRecords.set(0);
        // The content type supplies only the path, which is appended to the fixed API host.
        String fullApiUrl = "https://api.services.mimecast.com" + contentType.apiString();

        // Null marks the first page, for which generateRequestBody leaves pageToken out of the
        // pagination block.
        String pageToken = null;
        // Stays null until a page yields a parseable timestamp. computeLatestTimestamp then falls
        // back to endTime.
        DateTime latestTimestamp = null;

        try {
            do {
                LOG.debug("Fetching new page of logs. [{}] processed so far.", totalProcessRecords.intValue());
                final String requestBody = generateRequestBody(contentType, startTime, endTime, pageToken);
                // accessToken() runs inside the lambda, so the token is checked, and refreshed if
                // expired, each time doCall invokes the supplier.
                Supplier<Call<JsonNode>> call = () -> rawRestApi.fetchMimecastLogs(fullApiUrl, accessToken(), requestBody);
                final Response<JsonNode> response = RetrofitHTTPCall.doCall(call, enableRetries, failureRecorder, INPUT_NAME);

                if (response.isSuccessful()) {
                    JsonNode records = extractLogsFromResponse(response.body(), contentType);
                    // A missing field resolves to a node of size zero, so an absent log list also
                    // ends the fetch here with the counts gathered so far.
                    if (records.isEmpty()) {
                        LOG.debug("No new logs in page. Fetched [{}] total logs.", totalProcessRecords.intValue());
                        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
                    }
                    // Most content types yield an array. A non-array node is treated as a single
                    // record.
                    if (records.isArray()) {
                        LOG.debug("Fetched page of [{}] new logs.", records.size());
                        for (JsonNode record : records) {
                            injectContentType(contentType, record);
                            messageHandler.accept(record.toString().getBytes(StandardCharsets.UTF_8));
                            totalProcessRecords.incrementAndGet();
                        }
                    } else {
                        LOG.debug("Fetched page of one new log.");
                        injectContentType(contentType, records);
                        messageHandler.accept(records.toString().getBytes(StandardCharsets.UTF_8));
                        totalProcessRecords.incrementAndGet();
                    }
                    DateTime pageLatestTimestamp = extractTimestampFromResponse(contentType, records);
                    // A page that yields no timestamp (null) never replaces one found on an
                    // earlier page.
                    boolean isPageTimeLater = pageLatestTimestamp != null && pageLatestTimestamp.isAfter(latestTimestamp);
                    if (latestTimestamp == null || isPageTimeLater) {
                        latestTimestamp = pageLatestTimestamp;
                    }
                    // A null token ends the do-while loop. A non-empty token is sent back in the
                    // next request body.
                    pageToken = extractPageTokenFromResponse(response.body(), contentType);
                } else {
                    try (ResponseBody errorBody = response.errorBody()) {
                        final String errorMessage = StringUtils.f(
                                "Failed to refresh stream [%s]. Response code: [%s]",
                                ErrorUtil.getError(errorBody),
                                response.code()
                        );
                        failureRecorder.setFailing(this.getClass(), errorMessage);
                    }
                    // A failed page ends this fetch; asking for the same page again would never end.
                    pageToken = null;
                }
            } while (pageToken != null);


        } catch (Exception e) {
            // Any failure, including one thrown by messageHandler, surfaces as a RuntimeException
            // whose message appends the original message text.
            throw new RuntimeException("Failed to process Mimecast logs." + e.getMessage());
        }
        LOG.debug("Completed fetching [{}] total new logs.", totalProcessRecords.intValue());
        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
    }

    /**
     * Falls back to the requested window end when no record supplied a timestamp, so callers
     * always get a non-null value when endTime is non-null.
     */
    private static DateTime computeLatestTimestamp(DateTime endTime, DateTime latestTimestamp) {
        return latestTimestamp == null ? endTime : latestTimestamp;
    }

    public DateTime extractTimestampFromResponse(MimecastV2ContentType contentType, JsonNode node) {
        // Uses the same second-precision pattern with a numeric zone offset that
        // generateRequestBody writes into requests.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

        if (node.isArray()) {
            DateTime maxDateTime = null;
            for (JsonNode item : node) {
                DateTime dateTime = switch (contentType) {
                    case ARCHIVE_SEARCH, SEARCH ->
                            formatter.parseDateTime(item.get("createTime").asText());
                    case AUDIT_EVENTS, TTP_IMPERSONATION_PROTECT, DLP ->
                            formatter.parseDateTime(item.get("eventTime").asText());
                    // For ARCHIVE_MESSAGE_VIEW every item yields null. Each iteration then
                    // reassigns null because maxDateTime is still null, so the array case returns
                    // null.
                    case ARCHIVE_MESSAGE_VIEW -> null;
                    case MESSAGE_RELEASE -> formatter.parseDateTime(item.get("released").asText());
                    case REJECTION -> formatter.parseDateTime(item.get("created").asText());
                    case TTP_ATTACHMENT_PROTECTION, TTP_URL ->
                            formatter.parseDateTime(item.get("date").asText());
                };
                // Keeps the latest timestamp in the page. For items at 10:00, 10:05 and 10:02, the
                // result is 10:05.
                if (maxDateTime == null || dateTime.isAfter(maxDateTime)) {
                    maxDateTime = dateTime;
                }
            }
            return maxDateTime;
        } else {
            return switch (contentType) {
                case ARCHIVE_SEARCH, SEARCH ->
                        formatter.parseDateTime(node.get("createTime").asText());
                case AUDIT_EVENTS, TTP_IMPERSONATION_PROTECT, DLP ->
                        formatter.parseDateTime(node.get("eventTime").asText());
                case ARCHIVE_MESSAGE_VIEW -> null;
                case MESSAGE_RELEASE -> formatter.parseDateTime(node.get("released").asText());
                case REJECTION -> formatter.parseDateTime(node.get("created").asText());
                case TTP_ATTACHMENT_PROTECTION, TTP_URL ->
                        formatter.parseDateTime(node.get("date").asText());
            };
        }
    }

    /**
     * Requires each record to be a JSON object, since the cast fails otherwise. It adds or
     * overwrites the log_content_type field in place, so the tag is in the bytes handed on.
     */
    private static void injectContentType(MimecastV2ContentType contentType, JsonNode records) {
        ((ObjectNode) records).put("log_content_type", contentType.logValue());
    }

    /**
     * Public so tests can check how each content type maps to its record field.
     */
    @VisibleForTesting
    public JsonNode extractLogsFromResponse(JsonNode responseBody, MimecastV2ContentType contentType) {
        LOG.debug("Attempting to extract [{}] logs from response body: {}", contentType.displayString(), responseBody);
        return switch (contentType) {
            case ARCHIVE_SEARCH, SEARCH -> extractLogsFromData(responseBody, "logs");
            // These types use the data node as is, without flattening a nested field.
            case AUDIT_EVENTS, ARCHIVE_MESSAGE_VIEW -> responseBody.path("data");
            case TTP_URL -> extractLogsFromData(responseBody, "clickLogs");
            case TTP_ATTACHMENT_PROTECTION -> extractLogsFromData(responseBody, "attachmentLogs");
            case TTP_IMPERSONATION_PROTECT -> extractLogsFromData(responseBody, "impersonationLogs");
            case DLP -> extractLogsFromData(responseBody, "dlpLogs");
            case REJECTION -> extractLogsFromData(responseBody, "rejections");
            case MESSAGE_RELEASE -> extractLogsFromData(responseBody, "heldReleaseLogs");
            default -> throw new IllegalArgumentException("Unsupported content type: " + contentType);
        };
    }

    // Flattens the entries under the given field of every "data" element into one array.
    private JsonNode extractLogsFromData(JsonNode responseBody, String path) {
        // path() returns a missing node rather than null when data is absent, so the checks below
        // never see null.
        JsonNode dataNode = responseBody.path("data");

        ArrayNode results = objectMapper.createArrayNode();

        if (dataNode.isArray()) {
            for (final JsonNode dataElement : dataNode) {
                // Each data element must contain the named field. For example, data
                // [{logs:[a,b]},{logs:[c]}] with path "logs" gives [a,b,c].
                for (final JsonNode clickLog : dataElement.get(path)) {
                    results.add(clickLog);
                }
            }
            return results;
        }

        // When data is an object rather than an array, the named field is read from it directly,
        // or a missing node is returned.
        return dataNode.path(path);
    }

    /**
     * Content types differ in which pagination field carries the continuation value. asText(null)
     * returns null for an absent or JSON-null field, which stops paging.
     */
    private String extractPageTokenFromResponse(JsonNode responseBody, MimecastV2ContentType contentType) {
        return switch (contentType) {
            case SEARCH, ARCHIVE_SEARCH, AUDIT_EVENTS,
                 TTP_IMPERSONATION_PROTECT, TTP_ATTACHMENT_PROTECTION,
                 TTP_URL, ARCHIVE_MESSAGE_VIEW -> responseBody.path("meta").path("pagination").path("next").asText(null);

            // These types return their continuation value as pagination.pageToken rather than
            // pagination.next.
            case DLP, MESSAGE_RELEASE, REJECTION -> responseBody.path("meta").path("pagination").path("pageToken").asText(null);
        };
    }

    /**
     * Builds {"meta":{"pagination":{...}},"data":[{...}]} with exactly one data item, which
     * carries the time window under the key names this content type expects.
     */
    private String generateRequestBody(MimecastV2ContentType contentType, DateTime startDate, DateTime endDate, String pageToken) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        String isoStartDate = startDate.toString(formatter);
        String isoEndDate = endDate.toString(formatter);
        Map<String, Object> requestBody = Maps.newHashMap();
        Map<String, Object> pagination = Maps.newHashMap();
        Map<String, Object> meta = Maps.newHashMap();
        // Asks for up to 1000 records per page.
        pagination.put("pageSize", 1000);
        // An empty token is treated like null, so only a real continuation value is sent.
        if (pageToken != null && !pageToken.isEmpty()) {
            pagination.put("pageToken", pageToken);
        }
        meta.put("pagination", pagination);
        requestBody.put("meta", meta);

        List<Map<String, Object>> data = Lists.newArrayList();
        Map<String, Object> dataItem = Maps.newHashMap();

        switch (contentType) {
            case SEARCH, ARCHIVE_MESSAGE_VIEW, MESSAGE_RELEASE, REJECTION -> {
                dataItem.put("start", isoStartDate);
                dataItem.put("end", isoEndDate);
            }
            // ARCHIVE_SEARCH sends an empty data item, so its requests carry no time window.
            case ARCHIVE_SEARCH -> {
            }
            case TTP_ATTACHMENT_PROTECTION, TTP_URL, TTP_IMPERSONATION_PROTECT, DLP -> {
                dataItem.put("from", isoStartDate);
                dataItem.put("to", isoEndDate);
            }
            case AUDIT_EVENTS -> {
                dataItem.put("startDateTime", isoStartDate);
                dataItem.put("endDateTime", isoEndDate);
            }
            default -> throw new IllegalArgumentException("Unsupported content type: " + contentType);
        }

        // The filter goes inside a one-element list because the body's data field is a JSON array.
        data.add(dataItem);
        requestBody.put("data", data);

        try {
            // Serialization of these plain maps failing is wrapped as an unchecked exception.
            // fetchLogs in turn rewraps it.
            return objectMapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to generate request body", e);
        }
    }
}
