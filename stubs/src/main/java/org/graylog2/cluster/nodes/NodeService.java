// Host stand-in: the registry of the cluster's nodes of one kind.
package org.graylog2.cluster.nodes;

import java.util.Map;

public interface NodeService<T> {
    /** The nodes that reported recently, by node id. */
    Map<String, T> allActive();
}
