// Host stand-in: the id of this server node, kept in the node-id file so that it stays the same across starts.
package org.graylog2.plugin.system;

public class NodeId {
    private final String id;

    public NodeId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
