/*
 * Exercises the forwarder REST resource end to end on the shared test server through
 * TestServer.call with JSON bodies, and the forwarder-user migration through its MongoDB
 * collections. Each test starts from an empty forwarders collection, creates forwarders as ADMIN
 * with create, then checks updates, lookups by id and node id, state and pending filters,
 * permissions and deletion. One document is written straight to the collection with epoch
 * timestamps so it counts as disconnected.
 */
package org.zennoren.plugins.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.forwarder.migrations.V20200918000000_AddForwarderUser;

class ForwardersResourceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PATH = "forwarder/forwarders";

    @BeforeEach
    void clean() {
        // Called first so the server and its database exist before the collection is cleared.
        TestServer.get();
        collection("forwarders").deleteMany(new Document());
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    private static String create(String nodeId, String inputProfile) throws Exception {
        // For a null profile the input_profile_id field is left out of the body entirely.
        final String profile = inputProfile == null ? "" : ",\"input_profile_id\":\"" + inputProfile + "\"";
        final HttpResponse<String> response = call("POST", PATH,
                "{\"title\":\"fw " + nodeId + "\",\"hostname\":\"host-" + nodeId + "\",\"node_id\":\"" + nodeId + "\"" + profile + "}", ADMIN);
        assertEquals(200, response.statusCode());
        // Returns the id the server assigned, taken from the response body.
        return json(response).get("id").asText();
    }

    @Test
    void createsUpdatesReadsAndDeletesForwarders() throws Exception {
        final String id = create("node-1", null);
        // A second forwarder with an existing node_id is rejected with 400.
        assertEquals(400, call("POST", PATH, "{\"title\":\"again\",\"hostname\":\"h\",\"node_id\":\"node-1\"}", ADMIN).statusCode());

        // PUT changes only the fields sent: hostname keeps the value create gave it.
        final JsonNode updated = json(call("PUT", PATH + "/" + id, "{\"title\":\"renamed\",\"input_profile_id\":\"profile-1\"}", ADMIN));
        assertEquals("renamed", updated.get("title").asText());
        assertEquals("host-node-1", updated.get("hostname").asText());

        // Lookup by id wraps the record in a forwarder field next to is_online, and a forwarder
        // just created counts as online.
        final JsonNode byId = json(call("GET", PATH + "/" + id));
        assertEquals("profile-1", byId.get("forwarder").get("input_profile_id").asText());
        assertTrue(byId.get("is_online").asBoolean());
        assertEquals(id, json(call("GET", PATH + "/byNodeId/node-1")).get("forwarder").get("id").asText());
        assertEquals(404, call("GET", PATH + "/byNodeId/unknown").statusCode());

        assertEquals(200, call("DELETE", PATH + "/" + id).statusCode());
        assertEquals(404, call("GET", PATH + "/" + id).statusCode());
        // The config endpoint still answers after the deletion and includes server_hostname.
        assertTrue(json(call("GET", PATH + "/config")).has("server_hostname"));
    }

    @Test
    void listsByStateAndPendingConfiguration() throws Exception {
        create("node-a", null);
        create("node-b", "profile-1");
        // Written directly with created_at and last_seen_at at the epoch, so this forwarder has
        // not been seen recently.
        collection("forwarders").insertOne(new Document("title", "old").append("hostname", "h").append("node_id", "node-c")
                .append("created_at", new Date(0)).append("last_seen_at", new Date(0)));

        // Of the three forwarders, the two created through the API are connected and node-c is
        // disconnected; an unknown state value gives 400.
        assertEquals(3, json(call("GET", PATH + "?state=any")).get("total").asInt());
        assertEquals(2, json(call("GET", PATH + "?state=connected")).get("total").asInt());
        final JsonNode disconnected = json(call("GET", PATH + "?state=disconnected"));
        assertEquals("node-c", disconnected.get("forwarders").get(0).get("node_id").asText());
        assertEquals(400, call("GET", PATH + "?state=sometimes").statusCode());
        // The query filter matches node-b and no other forwarder.
        assertEquals(1, json(call("GET", PATH + "?query=node-b")).get("total").asInt());

        // Pending means no input profile, which covers node-a and node-c; sorting node_id in
        // descending order puts node-c first.
        final JsonNode pending = json(call("GET", PATH + "/pending_configuration?sort=node_id&order=desc"));
        assertEquals(2, pending.get("total").asInt());
        assertEquals("node-c", pending.get("forwarders").get(0).get("node_id").asText());
    }

    @Test
    void needsForwarderPermissions() throws Exception {
        final String id = create("node-p", null);
        // READER gets 403 when it creates, reads by id or deletes, while the list still answers,
        // with a total of 0.
        assertEquals(403, call("POST", PATH, "{\"title\":\"x\",\"hostname\":\"h\",\"node_id\":\"node-q\"}", READER).statusCode());
        assertEquals(403, call("GET", PATH + "/" + id, null, READER).statusCode());
        assertEquals(403, call("DELETE", PATH + "/" + id, null, READER).statusCode());
        assertEquals(0, json(call("GET", PATH, null, READER)).get("total").asInt());

        // A user holding only forwarders:read for this one id can fetch it by node id.
        TestServer.createUser("fw-reader-" + id, "F", "f@example.org", List.of("forwarders:read:" + id));
        assertEquals(200, call("GET", PATH + "/byNodeId/node-p", null, "fw-reader-" + id).statusCode());
    }

    @Test
    void addsTheForwarderUserOnce() {
        // The migration is recorded exactly once after server start; upgrade then runs a second
        // time to check that it adds nothing.
        assertEquals(1, collection("migrations").countDocuments(Filters.eq("name", V20200918000000_AddForwarderUser.class.getName())));
        TestServer.injector().getInstance(V20200918000000_AddForwarderUser.class).upgrade();

        // After the extra run there is still exactly one internal role with forwarders:read, and
        // one forwarder user whose roles hold that role's id as hex.
        final Document role = collection("roles").find(Filters.eq("name", "Forwarder System (Internal)")).first();
        assertEquals(1, collection("roles").countDocuments(Filters.eq("name", "Forwarder System (Internal)")));
        assertTrue(role.getList("permissions", String.class).contains("forwarders:read"));
        final Document user = collection("users").find(Filters.eq("username", "forwarder")).first();
        assertEquals(1, collection("users").countDocuments(Filters.eq("username", "forwarder")));
        assertTrue(user.getList("roles", String.class).contains(role.getObjectId("_id").toHexString()));
    }
}
