// Host stand-in: a server node of the cluster as the node registry keeps it.
package org.graylog2.cluster.nodes;

public class ServerNodeDto {
    private final String nodeId;
    private final String transportAddress;
    private final boolean leader;

    public ServerNodeDto(String nodeId, String transportAddress, boolean leader) {
        this.nodeId = nodeId;
        this.transportAddress = transportAddress;
        this.leader = leader;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The URL of the node's REST API. */
    public String getTransportAddress() {
        return transportAddress;
    }

    public boolean isLeader() {
        return leader;
    }
}
