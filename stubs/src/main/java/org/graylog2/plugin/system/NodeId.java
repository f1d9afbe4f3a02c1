// Host stand-in: the id of this server node, made once per start.
package org.graylog2.plugin.system;

import java.util.UUID;

public class NodeId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
