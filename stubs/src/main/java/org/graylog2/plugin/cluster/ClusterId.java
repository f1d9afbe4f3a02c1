// Host stand-in: the id of this cluster, written once at the first start into the cluster settings.
package org.graylog2.plugin.cluster;

public record ClusterId(String clusterId) {
}
