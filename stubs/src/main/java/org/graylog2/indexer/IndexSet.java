// Host stand-in: a set of search cluster indices that share one prefix.
package org.graylog2.indexer;

public interface IndexSet {
    String getIndexPrefix();
}
