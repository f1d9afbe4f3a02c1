/*
 * Starts one host server per JVM from a generated settings file on free ports, then seeds a reader
 * role and a reader user in its database. All the accessors go through get(), so whichever is
 * called first starts the server. Users made here share one password, which both call's basic auth
 * and as's Shiro login send.
 */
package org.zennoren.plugins;

import com.google.inject.Injector;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.graylog2.standin.HostRealm;
import org.graylog2.standin.HostServer;
import org.graylog2.streams.StreamService;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Starts the host server once per JVM on free ports, and calls its REST API as a user.
 * "admin" is the root user; "reader" holds only the permissions READER_PERMISSIONS.
 */
public final class TestServer {
    public static final String ADMIN = "admin";
    public static final String READER = "reader";
    public static final String PASSWORD = "test-password";
    public static final List<String> READER_PERMISSIONS = List.of("notifications:read");
    /**
     * Written into the settings as assets_history_max_revisions, so tests can refer to the same
     * number.
     */
    public static final int ASSET_HISTORY_MAX_REVISIONS = 3;

    /**
     * Set once, under the class lock in get().
     */
    private static HostServer server;
    /**
     * Shared by every call. HTTP/1.1 is forced rather than letting the client try HTTP/2.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private TestServer() {
    }

    /**
     * Synchronized so concurrent tests start only one server. If the start throws, server stays
     * null and the next call tries again; the exception is wrapped in IllegalStateException.
     */
    public static synchronized HostServer get() {
        if (server == null) {
            try {
                final File settings = File.createTempFile("server", ".conf");
                // Deleted when the JVM exits, not after the start.
                settings.deleteOnExit();
                // Ports used by two settings are kept in variables so both settings agree. These
                // are the license ports, the hub port and its base URI, and the HTTP port and the
                // report render URI that calls back into this server. The anomaly detection port
                // is also the port the search hosts setting points at.
                final int licenseServerPort = freePort();
                final int anomalyDetectionPort = freePort();
                final int hubPort = freePort();
                final int httpPort = freePort();
                Files.writeString(settings.toPath(), String.join("\n",
                        "http_port = " + httpPort,
                        "data_dir = " + Files.createTempDirectory("data").toAbsolutePath(),
                        "feature_flags = data_warehouse_search,external_data_lake_search",
                        "trino_service_url = jdbc:trino://127.0.0.1:" + freePort(),
                        "trino_user = admin",
                        "mongodb_port = " + freePort(),
                        "root_username = " + ADMIN,
                        "root_password = " + PASSWORD,
                        "license_server_standin_port = " + licenseServerPort,
                        "assets_history_max_revisions = " + ASSET_HISTORY_MAX_REVISIONS,
                        "transport_email_port = " + freePort(),
                        "saml_idp_standin_port = " + freePort(),
                        "anomaly_detection_standin_port = " + anomalyDetectionPort,
                        "gcs_standin_port = " + freePort(),
                        "illuminate_hub_standin_port = " + hubPort,
                        "illuminate_hub_base_uri = http://127.0.0.1:" + hubPort + "/",
                        "illuminate_hub_standin_dir = " + Files.createTempDirectory("hub").toAbsolutePath(),
                        "elasticsearch_hosts = http://127.0.0.1:" + anomalyDetectionPort,
                        "report_render_uri = http://127.0.0.1:" + httpPort + "/",
                        "report_disable_sandbox = true",
                        "drawdown_license_server_url = http://127.0.0.1:" + licenseServerPort + "/"), StandardCharsets.UTF_8);
                // server is assigned before the seeding below, because collection() goes back
                // through get(). The class lock is reentrant for this thread, and with server
                // already set, get() returns at once instead of starting a second server.
                server = HostServer.start(settings);
                final Document role = new Document("name", "Reader").append("permissions", READER_PERMISSIONS);
                // The driver adds an _id to the inserted document, and the user's role list then
                // references it as hex.
                collection("roles").insertOne(role);
                collection("users").insertOne(new Document("username", READER)
                        .append("password", HostRealm.hash(PASSWORD))
                        .append("roles", List.of(role.getObjectId("_id").toHexString())));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start the host server", e);
            }
        }
        return server;
    }

    /** A user holding the permissions, with a full name and an email address; answers the user's id. */
    public static String createUser(String username, String fullName, String email, List<String> permissions) {
        // Each call inserts a new role named after the user, e.g. "u1 role", holding the given
        // permissions. It then inserts a user whose shared PASSWORD is hashed the way the host
        // realm expects.
        final Document role = new Document("name", username + " role").append("permissions", permissions);
        collection("roles").insertOne(role);
        final Document user = new Document("username", username).append("password", HostRealm.hash(PASSWORD))
                .append("full_name", fullName).append("email", email)
                .append("roles", List.of(role.getObjectId("_id").toHexString()));
        collection("users").insertOne(user);
        return user.getObjectId("_id").toHexString();
    }

    public static User user(String username) {
        return injector().getInstance(UserService.class).load(username);
    }

    /** The user's search user, knowing the host's streams, as a request of that user gets it. */
    public static SearchUser searchUser(String username) {
        // The stream id lookup is passed as a method reference, so it runs when the search user
        // asks for it, not here.
        return new SearchUser(user(username), injector().getInstance(StreamService.class)::loadAllIds);
    }

    /** Runs the call in the Shiro subject of the signed-in user, as a request of that user would. */
    public static <T> T as(String username, Callable<T> call) {
        // Session creation is off, so the login keeps no session. A wrong user name fails in
        // login, before the call runs.
        final Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).sessionCreationEnabled(false).buildSubject();
        subject.login(new UsernamePasswordToken(username, PASSWORD));
        try {
            return subject.execute(call);
        } catch (ExecutionException e) {
            // Unwraps Shiro's wrapper: a runtime cause is rethrown as is, and any other cause is
            // wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        }
    }

    public static Injector injector() {
        return get().injector();
    }

    public static MongoDatabase database() {
        return injector().getInstance(MongoConnection.class).getMongoDatabase();
    }

    public static MongoCollection<Document> collection(String name) {
        return database().getCollection(name);
    }

    /** Sends a request as the user (none when null) with a JSON body (none when null). */
    public static HttpResponse<String> call(String method, String path, String body, String user) {
        // The path is resolved against the server's URI. The JSON headers are sent even without a
        // body.
        final HttpRequest.Builder request = HttpRequest.newBuilder(get().uri().resolve(path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            // The basic credentials are the base64 of "user:PASSWORD".
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Transport failures and interrupts surface as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * No body, sent as the admin user.
     */
    public static HttpResponse<String> call(String method, String path) {
        return call(method, path, null, ADMIN);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a port. The socket closes on return, so the server can bind
        // that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
