// Host stand-in: the server nodes of the cluster as resources that pass requests on find them.
package org.graylog2.cluster;

import jakarta.inject.Inject;

import org.graylog2.cluster.nodes.ServerNodeDto;

public class NodeService {
    private final org.graylog2.cluster.nodes.NodeService<ServerNodeDto> nodes;

    @Inject
    public NodeService(org.graylog2.cluster.nodes.NodeService<ServerNodeDto> nodes) {
        this.nodes = nodes;
    }

    /** The active leader node. None active: IllegalStateException. */
    public ServerNodeDto leader() {
        return nodes.allActive().values().stream().filter(ServerNodeDto::isLeader).findFirst()
                .orElseThrow(() -> new IllegalStateException("No active leader node"));
    }
}
