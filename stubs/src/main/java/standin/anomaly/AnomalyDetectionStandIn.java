// Stand-in for the search cluster's anomaly-detection plug-in: its REST API's detector, job and result bookkeeping, in memory, with no anomaly model.
package standin.anomaly;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public final class AnomalyDetectionStandIn implements AutoCloseable {
    private static final String DETECTOR_INDEX = ".opendistro-anomaly-detectors";
    private static final List<String> DETECTORS_PATH = List.of("_plugins", "_anomaly_detection", "detectors");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private final Map<String, ObjectNode> detectors = new LinkedHashMap<>();
    private final Set<String> started = new HashSet<>();
    private final List<Doc> docs = new ArrayList<>();
    private boolean detectorIndexExists;
    private final HttpServer server;
    private final String baseUrl;

    private record Doc(String index, String id, ObjectNode source) {
    }

    private record Reply(int status, JsonNode body) {
    }

    private record SortKey(String field, boolean descending) {
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String type;

        Failure(int status, String type, String reason) {
            super(reason, null, false, false);
            this.status = status;
            this.type = type;
        }
    }

    private AnomalyDetectionStandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
    }

    public static AnomalyDetectionStandIn start(String host, int port) throws IOException {
        return new AnomalyDetectionStandIn(host, port);
    }

    public String baseUrl() {
        return baseUrl;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestBody().readAllBytes());
            } catch (Failure f) {
                reply = new Reply(f.status, error(f.status, f.type, f.getMessage()));
            } catch (Exception e) {
                reply = new Reply(500, error(500, "exception", String.valueOf(e)));
            }
            byte[] out = mapper.writeValueAsBytes(reply.body());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status(), head ? -1 : out.length);
            if (!head) {
                exchange.getResponseBody().write(out);
            }
        }
    }

    private Reply route(String method, URI uri, byte[] raw) {
        List<String> s = Arrays.stream(uri.getPath().split("/")).filter(p -> !p.isEmpty()).toList();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        // OpenSearch's _cat APIs answer with a plain-text table unless format=json is asked for,
        // but this reply is always a JSON array, and it always lists one node with a fixed plug-in
        // version.
        if (get && s.equals(List.of("_cat", "plugins"))) {
            return new Reply(200, mapper.createArrayNode().add(mapper.createObjectNode()
                    .put("name", "standin-node").put("component", "opensearch-anomaly-detection").put("version", "2.19.0.0")));
        }
        if (s.size() >= 3 && s.subList(0, 3).equals(DETECTORS_PATH)) {
            List<String> r = s.subList(3, s.size());
            if (r.isEmpty() && post) {
                return create(object(raw));
            }
            if (r.equals(List.of("_search")) && (post || get)) {
                return searchDetectors(object(raw));
            }
            if (r.equals(List.of("results", "_search")) && (post || get)) {
                return searchResults(object(raw));
            }
            if (r.size() == 1 && get) {
                return new Reply(200, meta(r.get(0)).set("anomaly_detector", detector(r.get(0))));
            }
            if (r.size() == 1 && method.equals("DELETE")) {
                return delete(r.get(0));
            }
            if (r.size() == 2 && get && r.get(1).equals("_profile")) {
                return profile(r.get(0), Arrays.asList(String.valueOf(uri.getQuery()).split("&")).contains("_all=true"));
            }
            if (r.size() == 2 && post && (r.get(1).equals("_start") || r.get(1).equals("_stop"))) {
                detector(r.get(0));
                if (r.get(1).equals("_start")) {
                    started.add(r.get(0));
                } else {
                    started.remove(r.get(0));
                }
                return new Reply(200, meta(r.get(0)));
            }
        }
        // A posted document counts in the searches below at once, whereas OpenSearch shows it to
        // searches only after a refresh; this reply also lacks the _version, _shards and _seq_no
        // fields that OpenSearch returns.
        if (post && s.size() == 2 && s.get(1).equals("_doc") && !s.get(0).startsWith("_")) {
            Doc doc = new Doc(s.get(0), newId(), object(raw));
            docs.add(doc);
            return new Reply(201, mapper.createObjectNode().put("_index", doc.index()).put("_id", doc.id()).put("result", "created"));
        }
        throw new Failure(404, "resource_not_found_exception", "no handler for " + method + " " + uri.getPath());
    }

    private Reply create(ObjectNode detector) {
        for (String field : List.of("name", "time_field", "detection_interval")) {
            JsonNode value = detector.path(field);
            if (absent(value) || value.isTextual() && value.asText().isBlank()) {
                throw bad("detector field [" + field + "] is missing");
            }
        }
        if (!detector.path("indices").isArray() || detector.path("indices").isEmpty()) {
            throw bad("detector field [indices] must be a non-empty array");
        }
        String name = detector.get("name").asText();
        detectors.forEach((id, other) -> {
            if (other.path("name").asText().equals(name)) {
                throw bad("detector name [" + name + "] is already used by detector " + id);
            }
        });
        String id = newId();
        // OpenSearch stores a new detector with added fields such as last_update_time, but here
        // the detector is kept and returned exactly as it was sent.
        detectors.put(id, detector);
        detectorIndexExists = true;
        return new Reply(201, meta(id).set("anomaly_detector", detector));
    }

    private Reply delete(String id) {
        detector(id);
        if (started.contains(id)) {
            throw bad("Detector job is running: " + id);
        }
        detectors.remove(id);
        return new Reply(200, mapper.createObjectNode().put("_index", DETECTOR_INDEX).put("_id", id).put("_version", 2)
                .put("result", "deleted").put("_seq_no", 1).put("_primary_term", 1));
    }

    private Reply profile(String id, boolean all) {
        detector(id);
        String state = !started.contains(id) ? "DISABLED"
                : docs.stream().anyMatch(d -> id.equals(d.source().path("detector_id").textValue())) ? "RUNNING" : "INIT";
        if (all && state.equals("INIT")) {
            throw new Failure(500, "exception", "init progress is not available yet");
        }
        return new Reply(200, mapper.createObjectNode().put("state", state));
    }

    /**
     * Only a query whose sole clause is a wildcard narrows the hits; any other query, as well as
     * from, size and sort, is ignored and every detector comes back, whereas OpenSearch applies
     * the whole search and returns ten hits by default.
     */
    private Reply searchDetectors(ObjectNode body) {
        if (!detectorIndexExists) {
            throw notFound("no such index [" + DETECTOR_INDEX + "]");
        }
        JsonNode wildcard = body.path("query").path("wildcard");
        Map.Entry<String, JsonNode> w = wildcard.isObject() && !wildcard.isEmpty() ? wildcard.properties().iterator().next() : null;
        String field = w == null ? null : w.getKey().replaceFirst("\\.keyword$", "");
        Pattern pattern = w == null ? null : wildcardPattern((w.getValue().isObject() ? w.getValue().path("value") : w.getValue()).asText());
        ArrayNode hits = mapper.createArrayNode();
        detectors.forEach((id, d) -> {
            if (field == null || textMatches(d.path(field), pattern)) {
                hits.addObject().put("_index", DETECTOR_INDEX).put("_id", id).put("_score", 1.0).set("_source", d);
            }
        });
        return new Reply(200, searchResponse(hits.size(), hits, false));
    }

    /**
     * Every document posted through _doc to any index is searched here, whereas OpenSearch's
     * result search reads only the anomaly result indices.
     */
    private Reply searchResults(ObjectNode body) {
        JsonNode query = body.path("query");
        List<Doc> matching = new ArrayList<>();
        for (Doc doc : docs) {
            if (absent(query) || matches(doc.source(), query)) {
                matching.add(doc);
            }
        }
        List<SortKey> keys = new ArrayList<>();
        for (JsonNode clause : list(body.path("sort"))) {
            if (clause.isTextual()) {
                keys.add(new SortKey(clause.asText(), false));
            }
            for (Map.Entry<String, JsonNode> e : clause.properties()) {
                JsonNode order = e.getValue().isObject() ? e.getValue().path("order") : e.getValue();
                keys.add(new SortKey(e.getKey(), order.asText().equals("desc")));
            }
        }
        matching.sort((a, b) -> {
            for (SortKey key : keys) {
                JsonNode x = field(a.source(), key.field());
                JsonNode y = field(b.source(), key.field());
                int c = absent(x) || absent(y) ? Boolean.compare(absent(x), absent(y)) : (key.descending() ? -1 : 1) * compare(x, y);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        int from = Math.min(matching.size(), Math.max(0, body.path("from").asInt(0)));
        int to = (int) Math.min(matching.size(), (long) from + Math.max(0, body.path("size").asInt(10)));
        ArrayNode hits = mapper.createArrayNode();
        for (Doc doc : matching.subList(from, to)) {
            ObjectNode hit = hits.addObject().put("_index", doc.index()).put("_id", doc.id()).putNull("_score");
            hit.set("_source", doc.source());
            if (!keys.isEmpty()) {
                ArrayNode sortValues = hit.putArray("sort");
                keys.forEach(k -> sortValues.add(absent(field(doc.source(), k.field())) ? NullNode.getInstance() : field(doc.source(), k.field())));
            }
        }
        return new Reply(200, searchResponse(matching.size(), hits, true));
    }

    private boolean matches(JsonNode doc, JsonNode clause) {
        Map.Entry<String, JsonNode> c = single(clause);
        switch (c.getKey()) {
            case "match_all":
                return true;
            case "bool":
                for (Map.Entry<String, JsonNode> occur : c.getValue().properties()) {
                    if (!occur.getKey().equals("filter") && !occur.getKey().equals("must")) {
                        throw bad("unsupported bool clause [" + occur.getKey() + "]");
                    }
                    for (JsonNode inner : list(occur.getValue())) {
                        if (!matches(doc, inner)) {
                            return false;
                        }
                    }
                }
                return true;
            case "term": {
                Map.Entry<String, JsonNode> t = single(c.getValue());
                JsonNode want = t.getValue().isObject() ? t.getValue().path("value") : t.getValue();
                JsonNode have = field(doc, t.getKey());
                return have.isNumber() && want.isNumber() ? have.decimalValue().compareTo(want.decimalValue()) == 0 : have.equals(want);
            }
            case "range": {
                Map.Entry<String, JsonNode> r = single(c.getValue());
                BigDecimal have = number(field(doc, r.getKey()));
                if (have == null) {
                    return false;
                }
                for (Map.Entry<String, JsonNode> bound : r.getValue().properties()) {
                    if (!List.of("gt", "gte", "lt", "lte").contains(bound.getKey()) || bound.getValue().isNull()) {
                        continue;
                    }
                    // A bound must be a number or numeric text, and a field value that is neither
                    // makes the document fail to match; OpenSearch also compares dates and accepts
                    // date math such as now-1h, which here gives a 400.
                    BigDecimal limit = number(bound.getValue());
                    if (limit == null) {
                        throw bad("range bound [" + bound.getKey() + "] must be a number");
                    }
                    int cmp = have.compareTo(limit);
                    boolean ok = switch (bound.getKey()) {
                        case "gt" -> cmp > 0;
                        case "gte" -> cmp >= 0;
                        case "lt" -> cmp < 0;
                        default -> cmp <= 0;
                    };
                    if (!ok) {
                        return false;
                    }
                }
                return true;
            }
            // Only match_all, term, range and bool with filter or must are understood; other
            // clauses, and bool's should and must_not, get a 400 here, though OpenSearch supports
            // them.
            default:
                throw bad("unsupported query clause [" + c.getKey() + "]");
        }
    }

    private ObjectNode searchResponse(int total, ArrayNode hits, boolean nullMaxScore) {
        ObjectNode response = mapper.createObjectNode().put("took", 0).put("timed_out", false);
        ObjectNode outer = response.putObject("hits");
        // The total is always exact, with relation eq, whereas OpenSearch by default counts
        // exactly only up to 10,000 hits and then reports gte.
        outer.putObject("total").put("value", total).put("relation", "eq");
        if (nullMaxScore) {
            outer.putNull("max_score");
        }
        outer.set("hits", hits);
        return response;
    }

    private ObjectNode meta(String id) {
        return mapper.createObjectNode().put("_id", id).put("_version", 1).put("_seq_no", 0).put("_primary_term", 1);
    }

    private ObjectNode detector(String id) {
        ObjectNode detector = detectors.get(id);
        if (detector == null) {
            throw notFound("anomaly detector [" + id + "] is not found");
        }
        return detector;
    }

    private ObjectNode object(byte[] raw) {
        JsonNode node;
        try {
            node = new String(raw, StandardCharsets.UTF_8).isBlank() ? mapper.createObjectNode() : mapper.readTree(raw);
        } catch (IOException e) {
            throw new Failure(400, "parsing_exception", "malformed JSON: " + e.getMessage());
        }
        if (!(node instanceof ObjectNode o)) {
            throw new Failure(400, "parsing_exception", "the request body must be a JSON object");
        }
        return o;
    }

    /**
     * OpenSearch's error bodies also carry a root_cause array, but these hold only type and reason
     * beside the status.
     */
    private ObjectNode error(int status, String type, String reason) {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("error").put("type", type).put("reason", reason);
        return body.put("status", status);
    }

    private Failure bad(String reason) {
        return new Failure(400, "illegal_argument_exception", reason);
    }

    private Failure notFound(String reason) {
        return new Failure(404, detectorIndexExists ? "resource_not_found_exception" : "index_not_found_exception", reason);
    }

    private Map.Entry<String, JsonNode> single(JsonNode node) {
        if (!node.isObject() || node.size() != 1) {
            throw bad("expected an object with exactly one key, got " + node);
        }
        return node.properties().iterator().next();
    }

    private static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private static List<JsonNode> list(JsonNode node) {
        List<JsonNode> items = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(items::add);
        } else if (!absent(node)) {
            items.add(node);
        }
        return items;
    }

    private static boolean absent(JsonNode node) {
        return node == null || node.isMissingNode() || node.isNull();
    }

    private static JsonNode field(JsonNode doc, String name) {
        if (doc.has(name)) {
            return doc.get(name);
        }
        JsonNode node = doc;
        for (String part : name.split("\\.")) {
            node = node.path(part);
        }
        return node;
    }

    private static BigDecimal number(JsonNode node) {
        if (node.isNumber()) {
            return node.decimalValue();
        }
        try {
            return node.isTextual() ? new BigDecimal(node.asText().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compare(JsonNode x, JsonNode y) {
        if (x.isNumber() != y.isNumber()) {
            return x.isNumber() ? -1 : 1;
        }
        return x.isNumber() ? x.decimalValue().compareTo(y.decimalValue()) : x.asText().compareTo(y.asText());
    }

    private static boolean textMatches(JsonNode value, Pattern pattern) {
        if (value.isArray()) {
            for (JsonNode item : value) {
                if (textMatches(item, pattern)) {
                    return true;
                }
            }
            return false;
        }
        return !absent(value) && pattern.matcher(value.isValueNode() ? value.asText() : value.toString()).matches();
    }

    private static Pattern wildcardPattern(String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
