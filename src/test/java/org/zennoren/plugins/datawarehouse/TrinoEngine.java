// Test support: the external data lake's SQL engine (trino-server-core 476 with the memory plugin), fetched, unpacked and started once per JVM.
package org.zennoren.plugins.datawarehouse;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zennoren.plugins.TestServer;

import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_CATALOG;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_SCHEMA;

/**
 * The engine listens on 127.0.0.1 at the port of the test server's {@code trino_service_url}, or at a free port
 * when the test server has no such setting. Its catalog named as {@code HardcodedTrinoConstants} says uses the
 * memory connector and holds the schema with two tables. User {@value #BLIND} is refused every catalog but
 * {@code system}, so the engine lists no lake catalog to it.
 */
final class TrinoEngine {
    /**
     * Sets both the Maven artifact versions fetched and the name of the unpacked directory under
     * HOME.
     */
    static final String VERSION = "476";
    static final String USER = "admin";
    /**
     * The rules written in start refuse this user every catalog except system, so it connects but
     * sees no lake catalog.
     */
    static final String BLIND = "blind";
    static final String EVENTS = "events";
    static final String FINDINGS = "findings";
    /**
     * Resolved against the working directory; HOME.getParent().getParent() is that working
     * directory again, and fetch runs mvn there.
     */
    static final Path HOME = Path.of("target", "trino").toAbsolutePath();
    static final Path SERVER = HOME.resolve("trino-server-core-" + VERSION);
    /**
     * TRINO_JAVA_HOME takes precedence; getOrDefault still evaluates temurin25 during class
     * initialisation, and that fallback is an empty string when nothing matches.
     */
    static final String JAVA_HOME = System.getenv().getOrDefault("TRINO_JAVA_HOME", temurin25());

    /**
     * Null until the engine answers; guarded by the class lock that url() holds.
     */
    private static String url;

    private TrinoEngine() {
    }

    /** The Temurin 25 JDK under /usr/lib/jvm, whatever the machine's architecture. */
    private static String temurin25() {
        try (Stream<Path> jdks = Files.list(Path.of("/usr/lib/jvm"))) {
            // Sorting makes the choice repeatable when several Temurin 25 directories exist: the
            // lexicographically first path wins.
            return jdks.map(Path::toString).filter(jdk -> jdk.contains("/temurin-25-jdk")).sorted().findFirst().orElse("");
        } catch (IOException e) {
            // A missing or unreadable /usr/lib/jvm yields an empty string instead of failing class
            // initialisation.
            return "";
        }
    }

    /** The engine's JDBC url, starting it at the first call. */
    static synchronized String url() {
        if (url == null) {
            try {
                final int port = port();
                fetch();
                final Process process = start(port);
                // Destroys the server process when the test JVM exits; nothing else stops it.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                awaitStarted(process, port);
                // Assigned before createTables on purpose: createTables connects through url(),
                // which re-enters this synchronized method on the same thread and must find url
                // set rather than start a second engine.
                url = "jdbc:trino://127.0.0.1:" + port;
                createTables();
            } catch (Exception e) {
                // A failure before url is assigned leaves it null, so the next call retries the
                // whole start; a failure inside createTables leaves url set.
                throw new IllegalStateException("Unable to start the SQL engine", e);
            }
        }
        return url;
    }

    /**
     * Opens a new connection as the given user on every call, starting the engine first if needed;
     * the caller must close it.
     */
    static Connection connect(String user) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", user);
        return DriverManager.getConnection(url(), properties);
    }

    private static int port() throws IOException {
        // Uses the test server's trino_service_url binding when one exists, so the engine listens
        // where the server under test expects it; getExistingBinding returns null when the setting
        // is not bound.
        final Binding<String> setting = TestServer.injector().getExistingBinding(Key.get(String.class, Names.named("trino_service_url")));
        if (setting != null) {
            return URI.create(setting.getProvider().get().substring("jdbc:".length())).getPort();
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Fetches the server and the memory plugin through Maven and unpacks them, unless they are there. */
    private static void fetch() throws IOException, InterruptedException {
        // The memory plugin directory appears under SERVER only after a completed unpack and move,
        // so its presence marks a finished install.
        if (Files.isDirectory(SERVER.resolve("plugin/memory"))) {
            return;
        }
        for (String artifact : List.of("trino-server-core:" + VERSION + ":tar.gz", "trino-memory:" + VERSION + ":zip")) {
            // Turns the coordinate into the file name that dependency:copy writes, e.g.
            // trino-memory:476:zip becomes trino-memory-476.zip and trino-server-core:476:tar.gz
            // becomes trino-server-core-476.tar.gz.
            final String file = artifact.replaceFirst(":(.*):(.*)", "-$1.$2");
            if (!Files.exists(HOME.resolve(file))) {
                // Downloads only archives not already under HOME, so later runs reuse them without
                // calling Maven.
                run(HOME.getParent().getParent(), "mvn", "-q", "-B", "dependency:copy", "-Dartifact=io.trino:" + artifact,
                        "-DoutputDirectory=" + HOME);
            }
        }
        // Unpacks into a fresh temporary directory inside HOME, so a partial unpack never shows up
        // at SERVER and the final move stays on one file system, as ATOMIC_MOVE requires.
        final Path unpacked = Files.createTempDirectory(HOME, "unpack");
        run(unpacked, "tar", "xzf", HOME.resolve("trino-server-core-" + VERSION + ".tar.gz").toString());
        final Path plugin = unpacked.resolve(SERVER.getFileName()).resolve("plugin/memory");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(HOME.resolve("trino-memory-" + VERSION + ".zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Strips the zip's top-level directory from each entry name so files land directly
                // in plugin/memory; a name without a slash gives indexOf -1 and is kept whole.
                final Path target = plugin.resolve(entry.getName().substring(entry.getName().indexOf('/') + 1));
                if (!entry.isDirectory()) {
                    Files.createDirectories(target.getParent());
                    // Copying from the ZipInputStream reads only up to the end of the current
                    // entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Rechecks before moving because another process sharing target/trino may have finished an
        // install meanwhile; the move runs only while SERVER still lacks the plugin.
        if (!Files.isDirectory(SERVER.resolve("plugin/memory"))) {
            Files.move(unpacked.resolve(SERVER.getFileName()), SERVER, StandardCopyOption.ATOMIC_MOVE);
            Files.delete(unpacked);
        }
    }

    private static Process start(int port) throws IOException {
        // Each port gets its own directory for config, data and log, so engines on different ports
        // share no state beyond the read-only SERVER install.
        final Path instance = HOME.resolve("instance-" + port);
        final Path etc = Files.createDirectories(instance.resolve("etc/catalog"));
        // Single-node setup: the coordinator also schedules work on itself and discovers itself on
        // the same port, plugins come from the shared SERVER and catalogs from this instance's
        // etc/catalog.
        Files.writeString(etc.getParent().resolve("config.properties"), String.join("\n",
                "coordinator=true",
                "node-scheduler.include-coordinator=true",
                "http-server.http.port=" + port,
                "discovery.uri=http://127.0.0.1:" + port,
                "plugin.dir=" + SERVER.resolve("plugin"),
                "catalog.config-dir=" + etc,
                "access-control.config-files=" + etc.getParent().resolve("access-control.properties"), ""));
        Files.writeString(etc.getParent().resolve("access-control.properties"), String.join("\n",
                "access-control.name=file", "security.config-file=" + etc.getParent().resolve("rules.json"), ""));
        // Catalog rules are matched in order: blind gets read-only system, then none for any other
        // catalog, and every other user gets all.
        Files.writeString(etc.getParent().resolve("rules.json"), "{\"catalogs\": ["
                + "{\"user\": \"" + BLIND + "\", \"catalog\": \"system\", \"allow\": \"read-only\"},"
                + "{\"user\": \"" + BLIND + "\", \"allow\": \"none\"}, {\"allow\": \"all\"}]}");
        // The file name becomes the catalog name, so the lake catalog is a memory connector whose
        // data lasts only as long as this process.
        Files.writeString(etc.resolve(HARDCODED_TRINO_DATA_LAKE_CATALOG + ".properties"), "connector.name=memory\n");
        // Starts TrinoServer from the lib jars with the chosen JDK, and sends stdout and stderr
        // together to server.log in the instance directory.
        return new ProcessBuilder(Path.of(JAVA_HOME, "bin", "java").toString(), "-Xmx2G", "-XX:+UseG1GC",
                "-XX:+ExitOnOutOfMemoryError", "-Djdk.attach.allowAttachSelf=true", "-Dnode.environment=test",
                "-Dnode.id=test-" + port, "-Dnode.internal-address=127.0.0.1", "-Dnode.data-dir=" + Files.createDirectories(instance.resolve("data")),
                "-Dconfig=" + etc.getParent().resolve("config.properties"), "-cp", SERVER.resolve("lib") + "/*",
                "io.trino.server.TrinoServer")
                .directory(instance.toFile()).redirectErrorStream(true)
                .redirectOutput(instance.resolve("server.log").toFile()).start();
    }

    /** Waits until the coordinator answers that it is no longer starting. */
    private static void awaitStarted(Process process, int port) throws Exception {
        final HttpClient client = HttpClient.newHttpClient();
        final HttpRequest info = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/v1/info")).build();
        // Polls /v1/info every half second for up to 240 tries, about two minutes, and fails at
        // once if the process has exited.
        for (int i = 0; i < 240; i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("The SQL engine stopped; see " + HOME.resolve("instance-" + port + "/server.log"));
            }
            try {
                // The info document reports starting as true until the server is ready; a
                // substring match is enough to detect the change.
                if (client.send(info, HttpResponse.BodyHandlers.ofString()).body().contains("\"starting\":false")) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("The SQL engine did not start within two minutes");
    }

    private static void createTables() throws SQLException {
        // The fully qualified schema name, catalog then schema.
        final String schema = HARDCODED_TRINO_DATA_LAKE_CATALOG + "." + HARDCODED_TRINO_DATA_LAKE_SCHEMA;
        try (Connection connection = connect(USER); Statement statement = connection.createStatement()) {
            // Plain CREATE SCHEMA succeeds here because the memory catalog starts empty in every
            // new process.
            statement.execute("CREATE SCHEMA " + schema);
            // events covers nested rows, decimals, timestamps with and without time zone, an array
            // and a map.
            statement.execute("CREATE TABLE " + schema + "." + EVENTS + " (time_dt timestamp(6), "
                    + "src row(ip varchar, port integer, geo row(lat double, lon double)), amount decimal(10,2), "
                    + "ev row(at timestamp(6) with time zone, fee decimal(10,2)), tags array(varchar), attrs map(varchar, varchar))");
            // The second row differs from the first with an empty array, an empty map, a negative
            // latitude and timestamps without a fractional part.
            statement.execute("INSERT INTO " + schema + "." + EVENTS + " VALUES "
                    + "(TIMESTAMP '2026-01-01 10:00:00.123456', ROW('10.0.0.1', 443, ROW(1.5, 2.5)), 12.34, "
                    + "ROW(TIMESTAMP '2026-01-01 10:00:00.000001 UTC', 0.50), ARRAY['a', 'b'], MAP(ARRAY['k'], ARRAY['v'])), "
                    + "(TIMESTAMP '2026-01-02 11:00:00', ROW('10.0.0.2', 22, ROW(-3.25, 4.0)), 7.00, "
                    + "ROW(TIMESTAMP '2026-01-02 11:00:00 UTC', 1.25), ARRAY[], MAP())");
            statement.execute("CREATE TABLE " + schema + "." + FINDINGS + " (time_dt timestamp(6), severity varchar)");
            statement.execute("INSERT INTO " + schema + "." + FINDINGS + " VALUES (TIMESTAMP '2026-01-03 00:00:00', 'high')");
        }
    }

    private static void run(Path directory, String... command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start();
        // inheritIO sends mvn and tar output to the test log; a non-zero exit becomes an
        // IOException naming the command.
        if (process.waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }
}
