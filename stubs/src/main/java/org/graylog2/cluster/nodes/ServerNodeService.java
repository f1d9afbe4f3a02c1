// Host stand-in: the server node registry in MongoDB ("nodes"); this node reports itself alive every few seconds.
package org.graylog2.cluster.nodes;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.standin.HostConfiguration;

@Singleton
public class ServerNodeService implements NodeService<ServerNodeDto> {
    /** A node counts as active while its last report is at most this old. */
    public static final Duration ACTIVE_WITHIN = Duration.ofSeconds(30);

    private final MongoCollection<Document> nodes;
    private final NodeId nodeId;
    private final String transportAddress;

    @Inject
    public ServerNodeService(MongoConnection mongoConnection, NodeId nodeId, HostConfiguration configuration) {
        this.nodes = mongoConnection.getMongoDatabase().getCollection("nodes");
        this.nodeId = nodeId;
        this.transportAddress = "http://" + configuration.getHttpBindAddress() + ":" + configuration.getHttpPort() + "/api/";
    }

    /** Records this node as alive now. The stand-in runs one server node, so this node is the leader. */
    public void markAsAlive() {
        nodes.replaceOne(Filters.eq("_id", nodeId.toString()), new Document("_id", nodeId.toString())
                .append("transport_address", transportAddress)
                .append("is_leader", true)
                .append("last_seen", new Date()), new ReplaceOptions().upsert(true));
    }

    @Override
    public Map<String, ServerNodeDto> allActive() {
        final Map<String, ServerNodeDto> active = new LinkedHashMap<>();
        nodes.find(Filters.gte("last_seen", Date.from(Instant.now().minus(ACTIVE_WITHIN)))).forEach(node ->
                active.put(node.getString("_id"), new ServerNodeDto(node.getString("_id"), node.getString("transport_address"),
                        node.getBoolean("is_leader", false))));
        return active;
    }
}
