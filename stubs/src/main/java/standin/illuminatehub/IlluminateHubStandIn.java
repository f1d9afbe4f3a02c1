// Stand-in for Illuminate Hub: serves the bundle zips of a folder (one subfolder per bundle type) as its index, bundle downloads and release notes.
package standin.illuminatehub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.zafarkhaja.semver.Version;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the folder at every request, so zips put there later are served at once. A zip's bundle version and packs
 * come from its {@code manifest.json}; its type is the name of the subfolder it lies in.
 * <ul>
 * <li>{@code GET /<index path>}: {@code {"bundles": [{"version", "type", "prerelease"}]}}, prerelease from the
 * semantic version;</li>
 * <li>{@code GET /<version>/<type>}: the zip of that version and type;</li>
 * <li>{@code GET /release-notes/<version>}: {@code {"version", "packs": [{"pack_id", "title", "version",
 * "release_notes"}]}} from the processing and spotlight packs of that version's manifest.</li>
 * </ul>
 * Versions are compared without their build metadata (after '+'); anything not found is 404.
 */
public final class IlluminateHubStandIn implements AutoCloseable {
    private static final String MANIFEST_FILE = "manifest.json";
    private static final String RELEASE_NOTES = "release-notes";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path folder;
    private final String indexPath;
    private final HttpServer server;

    private record Bundle(Path zip, String type, String version, JsonNode manifest) {
    }

    private IlluminateHubStandIn(String host, int port, Path folder, String indexPath) throws IOException {
        this.folder = folder;
        this.indexPath = indexPath.startsWith("/") ? indexPath.substring(1) : indexPath;
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the folder at the host and port (0 for a free one); the index is at indexPath. */
    public static IlluminateHubStandIn start(String host, int port, Path folder, String indexPath) throws IOException {
        return new IlluminateHubStandIn(host, port, folder, indexPath);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The hub's base address, ending in '/'. */
    public String baseUrl() {
        final String host = server.getAddress().getHostString();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                answer(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "application/json", error(String.valueOf(e.getMessage())));
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", error("method not allowed"));
            return;
        }
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        final List<String> segments = List.of(path.split("/"));
        if (path.equals(indexPath)) {
            send(exchange, 200, "application/json", mapper.writeValueAsBytes(index()));
        } else if (segments.size() == 2 && segments.get(0).equals(RELEASE_NOTES)) {
            final Optional<ObjectNode> notes = releaseNotes(segments.get(1));
            if (notes.isPresent()) {
                send(exchange, 200, "application/json", mapper.writeValueAsBytes(notes.get()));
            } else {
                send(exchange, 404, "application/json", error("no bundle with version " + segments.get(1)));
            }
        } else if (segments.size() == 2) {
            final Optional<Bundle> bundle = bundles().stream()
                    .filter(b -> b.type().equals(segments.get(1)) && sameVersion(b.version(), segments.get(0)))
                    .findFirst();
            if (bundle.isPresent()) {
                send(exchange, 200, "application/zip", Files.readAllBytes(bundle.get().zip()));
            } else {
                send(exchange, 404, "application/json", error("no " + segments.get(1) + " bundle with version " + segments.get(0)));
            }
        } else {
            send(exchange, 404, "application/json", error("not found"));
        }
    }

    private ObjectNode index() throws IOException {
        final ObjectNode index = mapper.createObjectNode();
        final ArrayNode entries = index.putArray("bundles");
        for (Bundle bundle : bundles()) {
            entries.addObject()
                    .put("version", bundle.version())
                    .put("type", bundle.type())
                    .put("prerelease", Version.tryParse(bundle.version(), false).map(Version::isPreRelease).orElse(false));
        }
        return index;
    }

    private Optional<ObjectNode> releaseNotes(String version) throws IOException {
        return bundles().stream().filter(b -> sameVersion(b.version(), version)).findFirst().map(bundle -> {
            final ObjectNode notes = mapper.createObjectNode().put("version", bundle.version());
            final ArrayNode packs = notes.putArray("packs");
            for (String field : List.of("packs", "spotlight_packs")) {
                for (JsonNode pack : bundle.manifest().path(field)) {
                    packs.addObject()
                            .put("pack_id", pack.path("id").asText(null))
                            .put("title", pack.path("title").asText(null))
                            .put("version", pack.path("version").asText(null))
                            .put("release_notes", pack.path("release_notes").asText(null));
                }
            }
            return notes;
        });
    }

    /** Every zip with a readable manifest in the type subfolders, in path order. */
    private List<Bundle> bundles() throws IOException {
        final List<Bundle> bundles = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return bundles;
        }
        try (Stream<Path> types = Files.list(folder)) {
            for (Path typeDir : types.filter(Files::isDirectory).sorted().toList()) {
                try (Stream<Path> zips = Files.list(typeDir)) {
                    for (Path zip : zips.filter(p -> p.getFileName().toString().endsWith(".zip")).sorted().toList()) {
                        final JsonNode manifest = readManifest(zip);
                        final String version = manifest == null ? null : manifest.path("bundle").path("version").asText(null);
                        if (version != null) {
                            bundles.add(new Bundle(zip, typeDir.getFileName().toString(), version, manifest));
                        }
                    }
                }
            }
        }
        return bundles;
    }

    private JsonNode readManifest(Path zip) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zipIn = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.getName().equals(MANIFEST_FILE)) {
                    return mapper.readTree(zipIn.readAllBytes());
                }
            }
        } catch (IOException e) {
            // Not a readable zip or manifest: the file is not served.
            return null;
        }
        return null;
    }

    private static boolean sameVersion(String a, String b) {
        return stripMetadata(a).equals(stripMetadata(b));
    }

    private static String stripMetadata(String version) {
        final int plus = version.indexOf('+');
        return plus == -1 ? version : version.substring(0, plus);
    }

    private byte[] error(String message) throws IOException {
        return mapper.writeValueAsBytes(mapper.createObjectNode().put("message", message));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
