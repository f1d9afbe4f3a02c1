// Host stand-in: a factory of filters over the index sets that the host's index set REST API lists.
package org.graylog2.rest.resources.system.indexer;

public interface OpenIndexSetFilterFactory {
}
