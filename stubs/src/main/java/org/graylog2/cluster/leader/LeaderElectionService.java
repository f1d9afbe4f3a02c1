// Host stand-in: tells whether this node leads the cluster, from the node registry.
package org.graylog2.cluster.leader;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.cluster.nodes.ServerNodeService;
import org.graylog2.plugin.system.NodeId;

@Singleton
public class LeaderElectionService {
    private final ServerNodeService nodeService;
    private final NodeId nodeId;

    @Inject
    public LeaderElectionService(ServerNodeService nodeService, NodeId nodeId) {
        this.nodeService = nodeService;
        this.nodeId = nodeId;
    }

    /** True while this node is active and registered as the leader. */
    public boolean isLeader() {
        final ServerNodeDto self = nodeService.allActive().get(nodeId.toString());
        return self != null && self.isLeader();
    }
}
