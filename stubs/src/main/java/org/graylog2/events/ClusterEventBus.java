// Host stand-in: the event bus shared by the cluster; with one node it is a plain event bus.
package org.graylog2.events;

import com.google.common.eventbus.EventBus;

public class ClusterEventBus extends EventBus {
    public ClusterEventBus() {
        super("cluster-eventbus");
    }
}
