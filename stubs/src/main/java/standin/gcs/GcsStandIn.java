// Stand-in for Google Cloud Storage's JSON API: bucket insert and get; object metadata, media download, multipart and resumable upload, delete (also batched); data in memory.
package standin.gcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GcsStandIn implements AutoCloseable {
    private static final Pattern BUCKET = Pattern.compile("/storage/v1/b/([^/]+)");
    private static final Pattern OBJECT = Pattern.compile("(?:/download)?/storage/v1/b/([^/]+)/o/(.+)");
    private static final Pattern UPLOAD = Pattern.compile("/upload/storage/v1/b/([^/]+)/o");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-(\\d+))/(\\*|\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> buckets = new HashMap<>();
    private final Map<String, Map<String, StoredObject>> objects = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final AtomicLong generations = new AtomicLong(System.currentTimeMillis() * 1000);
    private final HttpServer server;
    private final String baseUrl;

    private record StoredObject(ObjectNode metadata, byte[] data) {
    }

    private static final class Upload {
        final String bucket;
        final ObjectNode metadata;
        final Map<String, String> query;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String bucket, ObjectNode metadata, Map<String, String> query) {
            this.bucket = bucket;
            this.metadata = metadata;
            this.query = query;
        }
    }

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, JsonNode body) {
            return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String reason;

        Failure(int status, String reason, String message) {
            super(message, null, false, false);
            this.status = status;
            this.reason = reason;
        }
    }

    private GcsStandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://" + host + ":" + server.getAddress().getPort();
    }

    public static GcsStandIn start(String host, int port) throws IOException {
        return new GcsStandIn(host, port);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final byte[] body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes()
                    : exchange.getRequestBody().readAllBytes();
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders()::getFirst, body);
        } catch (IOException e) {
            reply = failure(new Failure(400, "invalid", String.valueOf(e)));
        }
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.contentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        final boolean empty = reply.body().length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            exchange.getResponseBody().write(reply.body());
        }
        exchange.close();
    }

    private Reply answer(String method, URI uri, Function<String, String> header, byte[] body) {
        try {
            if (method.equals("POST") && uri.getRawPath().equals("/batch/storage/v1")) {
                return batch(header.apply("Content-Type"), body);
            }
            synchronized (this) {
                return route(method, uri, header, body);
            }
        } catch (Failure e) {
            return failure(e);
        } catch (IOException | RuntimeException e) {
            return failure(new Failure(400, "invalid", String.valueOf(e)));
        }
    }

    private Reply failure(Failure e) {
        final ObjectNode error = mapper.createObjectNode();
        error.putObject("error").put("code", e.status).put("message", e.getMessage())
                .putArray("errors").addObject().put("reason", e.reason).put("message", e.getMessage()).put("domain", "global");
        return Reply.json(e.status, error);
    }

    /** A batch: each part one HTTP request, each answered in a part of the reply. */
    private Reply batch(String contentType, byte[] body) {
        final StringBuilder reply = new StringBuilder();
        final String boundary = "batch_" + UUID.randomUUID();
        for (byte[] part : parts(contentType, body)) {
            final String text = new String(part, StandardCharsets.ISO_8859_1);
            final int headersEnd = text.indexOf("\r\n\r\n");
            final String contentId = Pattern.compile("(?im)^Content-ID:\\s*(.*)$").matcher(text.substring(0, headersEnd)).results()
                    .map(match -> match.group(1).trim()).findFirst().orElse("");
            final String request = text.substring(headersEnd + 4);
            final int requestHeadersEnd = request.indexOf("\r\n\r\n") < 0 ? request.length() : request.indexOf("\r\n\r\n");
            final String[] lines = request.substring(0, requestHeadersEnd).split("\r\n");
            final String[] requestLine = lines[0].split(" ");
            final Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                final int colon = lines[i].indexOf(':');
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            final byte[] requestBody = Math.min(requestHeadersEnd + 4, request.length()) < request.length()
                    ? request.substring(requestHeadersEnd + 4).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
            final Reply answer = answer(requestLine[0], URI.create(requestLine[1]), name -> headers.get(name.toLowerCase()), requestBody);
            reply.append("--").append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: response-").append(contentId.replaceAll("^<|>$", ""))
                    .append("\r\n\r\nHTTP/1.1 ").append(answer.status()).append(answer.status() < 300 ? " OK" : " Error").append("\r\n");
            answer.headers().forEach((name, value) -> reply.append(name).append(": ").append(value).append("\r\n"));
            if (answer.contentType() != null) {
                reply.append("Content-Type: ").append(answer.contentType()).append("\r\n");
            }
            reply.append("Content-Length: ").append(answer.body().length).append("\r\n\r\n")
                    .append(new String(answer.body(), StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        reply.append("--").append(boundary).append("--\r\n");
        return new Reply(200, "multipart/mixed; boundary=" + boundary, reply.toString().getBytes(StandardCharsets.ISO_8859_1), Map.of());
    }

    private Reply route(String method, URI uri, Function<String, String> header, byte[] body) throws IOException {
        final String path = uri.getRawPath();
        final Map<String, String> query = query(uri.getRawQuery());
        Matcher matcher;
        // Bucket insert takes only the name, location and storage class from the body and ignores
        // the query, unlike GCS, which also requires a project parameter and reads more of the
        // bucket resource.
        if (method.equals("POST") && path.equals("/storage/v1/b")) {
            return Reply.json(200, insertBucket(mapper.readTree(body)));
        }
        if (method.equals("GET") && (matcher = BUCKET.matcher(path)).matches()) {
            return Reply.json(200, bucket(decode(matcher.group(1))));
        }
        if ((matcher = OBJECT.matcher(path)).matches()) {
            final String bucket = decode(matcher.group(1));
            final String name = decode(matcher.group(2));
            final StoredObject object = object(bucket, name, query);
            // Objects serve only GET and DELETE here; PATCH, PUT, copy and compose calls, which
            // GCS serves, get 405 or 404.
            switch (method) {
                case "GET":
                    return "media".equals(query.get("alt")) || path.startsWith("/download/")
                            ? media(object, header.apply("Range"))
                            : Reply.json(200, object.metadata());
                case "DELETE":
                    // Only the latest generation is kept, so deleting it removes the object
                    // outright, and an older generation cannot be read or deleted later.
                    objects.get(bucket).remove(name);
                    return new Reply(204, null, new byte[0], Map.of());
                default:
                    throw new Failure(405, "methodNotAllowed", method + " is not served on objects");
            }
        }
        if ((matcher = UPLOAD.matcher(path)).matches()) {
            final String bucket = decode(matcher.group(1));
            bucket(bucket);
            final String uploadType = query.get("uploadType");
            if (method.equals("POST") && "multipart".equals(uploadType)) {
                final byte[][] parts = multipart(header.apply("Content-Type"), body);
                return Reply.json(200, store(bucket, (ObjectNode) mapper.readTree(parts[0]), parts[1], query));
            }
            if (method.equals("POST") && "resumable".equals(uploadType)) {
                final ObjectNode metadata = body.length == 0 ? mapper.createObjectNode() : (ObjectNode) mapper.readTree(body);
                if (query.containsKey("name")) {
                    metadata.put("name", query.get("name"));
                }
                final String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(bucket, metadata, query));
                return new Reply(200, null, new byte[0], Map.of("Location",
                        baseUrl + "/upload/storage/v1/b/" + matcher.group(1) + "/o?uploadType=resumable&upload_id=" + id));
            }
            if (method.equals("PUT") && query.containsKey("upload_id")) {
                return chunk(query.get("upload_id"), header.apply("Content-Range"), body);
            }
        }
        // Listing buckets or objects is not served: a GET on a bucket's /o path matches no pattern
        // and gets 404 here, unlike GCS, which returns the list.
        throw new Failure(404, "notFound", "No such call: " + method + " " + path);
    }

    private ObjectNode insertBucket(JsonNode request) {
        final String name = request.path("name").asText("");
        if (name.isEmpty()) {
            throw new Failure(400, "required", "Required: bucket name");
        }
        if (buckets.containsKey(name)) {
            throw new Failure(409, "conflict", "The requested bucket name is not available.");
        }
        final String now = Instant.now().toString();
        final ObjectNode bucket = mapper.createObjectNode().put("kind", "storage#bucket").put("id", name).put("name", name)
                .put("metageneration", "1").put("location", request.path("location").asText("US"))
                .put("storageClass", request.path("storageClass").asText("STANDARD")).put("timeCreated", now).put("updated", now)
                .put("selfLink", baseUrl + "/storage/v1/b/" + name);
        buckets.put(name, bucket);
        objects.put(name, new HashMap<>());
        return bucket;
    }

    private ObjectNode bucket(String name) {
        final ObjectNode bucket = buckets.get(name);
        if (bucket == null) {
            throw new Failure(404, "notFound", "The specified bucket does not exist.");
        }
        return bucket;
    }

    /** The object's latest generation, checked against the generation and precondition parameters. */
    private StoredObject object(String bucket, String name, Map<String, String> query) {
        bucket(bucket);
        final StoredObject object = objects.get(bucket).get(name);
        if (object == null || query.containsKey("generation") && !query.get("generation").equals(object.metadata().get("generation").asText())) {
            throw new Failure(404, "notFound", "No such object: " + bucket + "/" + name);
        }
        checkPreconditions(object, query);
        return object;
    }

    private static void checkPreconditions(StoredObject object, Map<String, String> query) {
        final String generation = object == null ? "0" : object.metadata().get("generation").asText();
        final String metageneration = object == null ? null : object.metadata().get("metageneration").asText();
        if (query.containsKey("ifGenerationMatch") && !query.get("ifGenerationMatch").equals(generation)
                || query.containsKey("ifGenerationNotMatch") && query.get("ifGenerationNotMatch").equals(generation)
                || query.containsKey("ifMetagenerationMatch") && !query.get("ifMetagenerationMatch").equals(metageneration)) {
            throw new Failure(412, "conditionNotMet", "At least one of the pre-conditions you specified did not hold.");
        }
    }

    private ObjectNode store(String bucket, ObjectNode request, byte[] data, Map<String, String> query) {
        final String name = request.path("name").asText(query.getOrDefault("name", ""));
        if (name.isEmpty()) {
            throw new Failure(400, "required", "Required: object name");
        }
        checkPreconditions(objects.get(bucket).get(name), query);
        final String now = Instant.now().toString();
        // The new metadata carries no md5Hash, crc32c or etag, which GCS computes and returns for
        // every object, and keeps only the name, contentType and custom metadata of the request.
        final long generation = generations.incrementAndGet();
        final ObjectNode metadata = mapper.createObjectNode().put("kind", "storage#object")
                .put("id", bucket + "/" + name + "/" + generation).put("name", name).put("bucket", bucket)
                .put("generation", String.valueOf(generation)).put("metageneration", "1")
                .put("contentType", request.path("contentType").asText("application/octet-stream"))
                .put("size", String.valueOf(data.length)).put("storageClass", "STANDARD")
                .put("timeCreated", now).put("updated", now)
                .put("selfLink", baseUrl + "/storage/v1/b/" + bucket + "/o/" + encode(name))
                .put("mediaLink", baseUrl + "/download/storage/v1/b/" + bucket + "/o/" + encode(name) + "?generation=" + generation + "&alt=media");
        if (request.has("metadata")) {
            metadata.set("metadata", request.get("metadata"));
        }
        objects.get(bucket).put(name, new StoredObject(metadata, data));
        return metadata;
    }

    private Reply media(StoredObject object, String range) {
        final byte[] data = object.data();
        // The metageneration is fixed at "1" here and in the stored metadata, since no call here
        // updates an object's metadata.
        final Map<String, String> headers = Map.of("x-goog-generation", object.metadata().get("generation").asText(),
                "x-goog-metageneration", "1", "x-goog-stored-content-length", String.valueOf(data.length));
        if (range == null) {
            return new Reply(200, object.metadata().get("contentType").asText(), data, headers);
        }
        final Matcher matcher = RANGE.matcher(range);
        if (!matcher.matches()) {
            throw new Failure(400, "invalid", "Unreadable range: " + range);
        }
        final long from = Long.parseLong(matcher.group(1));
        // Only the "bytes=N-" and "bytes=N-M" forms are read; a suffix range such as "bytes=-100",
        // which GCS serves, gives 400 here.
        final long to = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(matcher.group(2)), data.length - 1);
        if (from >= data.length) {
            if (data.length == 0 && from == 0) {
                return new Reply(200, object.metadata().get("contentType").asText(), data, headers);
            }
            throw new Failure(416, "requestedRangeNotSatisfiable", "The requested range cannot be satisfied.");
        }
        final Map<String, String> partial = new HashMap<>(headers);
        partial.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        return new Reply(206, object.metadata().get("contentType").asText(), Arrays.copyOfRange(data, (int) from, (int) to + 1), partial);
    }

    /** One chunk of a resumable upload; the last one (its total known) stores the object. */
    private Reply chunk(String id, String contentRange, byte[] body) {
        final Upload upload = uploads.get(id);
        if (upload == null) {
            throw new Failure(404, "notFound", "No such upload: " + id);
        }
        final Matcher matcher = CONTENT_RANGE.matcher(contentRange == null ? "bytes */*" : contentRange);
        if (!matcher.matches()) {
            throw new Failure(400, "invalid", "Unreadable Content-Range: " + contentRange);
        }
        if (matcher.group(1) != null) {
            final long from = Long.parseLong(matcher.group(1));
            if (from != upload.data.size()) {
                throw new Failure(400, "invalid", "Chunk starts at " + from + ", " + upload.data.size() + " bytes were received");
            }
            upload.data.write(body, 0, body.length);
        }
        final String total = matcher.group(3);
        if (!total.equals("*") && Long.parseLong(total) == upload.data.size()) {
            uploads.remove(id);
            return Reply.json(200, store(upload.bucket, upload.metadata, upload.data.toByteArray(), upload.query));
        }
        return new Reply(308, null, new byte[0], upload.data.size() == 0 ? Map.of() : Map.of("Range", "bytes=0-" + (upload.data.size() - 1)));
    }

    /** The metadata and the media of a multipart/related upload. */
    private static byte[][] multipart(String contentType, byte[] body) {
        final List<byte[]> parts = parts(contentType, body);
        if (parts.size() != 2) {
            throw new Failure(400, "invalid", "A multipart upload has two parts, not " + parts.size());
        }
        return parts.stream().map(part -> {
            final String text = new String(part, StandardCharsets.ISO_8859_1);
            return Arrays.copyOfRange(part, text.indexOf("\r\n\r\n") + 4, part.length);
        }).toArray(byte[][]::new);
    }

    /** The parts of a multipart body, each with its headers. */
    private static List<byte[]> parts(String contentType, byte[] body) {
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new Failure(400, "invalid", "Multipart body without boundary");
        }
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final String delimiter = "--" + boundary.group(1);
        final List<byte[]> parts = new ArrayList<>();
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith(delimiter + "--", at)) {
            final int start = text.indexOf("\r\n", at) + 2;
            final int end = text.indexOf("\r\n" + delimiter, start);
            if (start < 2 || end < 0 || text.indexOf("\r\n\r\n", start) < 0) {
                throw new Failure(400, "invalid", "Unreadable multipart body");
            }
            parts.add(Arrays.copyOfRange(body, start, end));
            at = end + 2;
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
