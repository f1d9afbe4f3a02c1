// Stand-in for the Mimecast API 2.0 on 127.0.0.1: client-credential tokens, and log records
// served in pages of at most maxPageSize, from the records added for each API path.
package standin.mimecast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Runs an HTTP server on a random local port that offers an OAuth client-credentials token
 * endpoint and paged JSON record lists for each path. The pageToken is the decimal record offset,
 * and failFrom makes pages from a chosen offset answer with 500.
 */
public class MimecastApiStandIn implements AutoCloseable {
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final int maxPageSize;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Logs> logs = new ConcurrentHashMap<>();

    private record Logs(String listKey, List<JsonNode> records, int failFrom) {
    }

    public MimecastApiStandIn(String clientId, String clientSecret, int maxPageSize) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.maxPageSize = maxPageSize;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Serves the records at the path, under data[].listKey, or as the data array itself when listKey is null. */
    public void addRecords(String path, String listKey, List<JsonNode> records) {
        logs.put(path, new Logs(listKey, records, Integer.MAX_VALUE));
    }

    /** Pages of the path that start at or after the record offset answer with a server error. */
    public void failFrom(String path, int offset) {
        logs.computeIfPresent(path, (p, l) -> new Logs(l.listKey(), l.records(), offset));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth/token")) {
                final Map<String, String> form = Arrays.stream(body.split("&")).map(p -> p.split("=", 2))
                        .collect(Collectors.toMap(p -> URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                                p -> p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : ""));
                if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                        || !"client_credentials".equals(form.get("grant_type"))) {
                    send(exchange, 401, mapper.createObjectNode().put("fault", "invalid_client"));
                    return;
                }
                final String token = UUID.randomUUID().toString();
                tokens.add(token);
                // The stub reports a 1800-second lifetime but never expires or removes a token, so
                // one token stays valid for as long as the server runs. The real service rejects a
                // token once its lifetime is over.
                send(exchange, 200, mapper.createObjectNode().put("access_token", token).put("expires_in", 1800));
                return;
            }
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, mapper.createObjectNode().put("fault", "unauthorized"));
                return;
            }
            final Logs pathLogs = logs.get(path);
            if (pathLogs == null) {
                send(exchange, 404, mapper.createObjectNode().put("fault", "no such endpoint"));
                return;
            }
            final JsonNode pagination = mapper.readTree(body).path("meta").path("pagination");
            final int offset = pagination.path("pageToken").asInt(0);
            if (offset >= pathLogs.failFrom()) {
                send(exchange, 500, mapper.createObjectNode().put("fault", "internal error"));
                return;
            }
            final int end = Math.min(pathLogs.records().size(), offset + Math.min(maxPageSize, pagination.path("pageSize").asInt(maxPageSize)));
            final List<JsonNode> page = pathLogs.records().subList(Math.min(offset, end), end);
            final ObjectNode response = mapper.createObjectNode();
            final ObjectNode pageMeta = response.putObject("meta").putObject("pagination");
            if (end < pathLogs.records().size()) {
                pageMeta.put("next", String.valueOf(end)).put("pageToken", String.valueOf(end));
            }
            if (pathLogs.listKey() == null) {
                response.putArray("data").addAll(page);
            } else {
                response.putArray("data").addObject().putArray(pathLogs.listKey()).addAll(page);
            }
            send(exchange, 200, response);
        }
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        final byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
