// Host stand-in: a set of search cluster indices that share one prefix.
package org.graylog2.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;

/** A set known only by its prefix has no stored settings and cannot be set up or cycled (MongoIndexSet can). */
public interface IndexSet {
    String getIndexPrefix();

    /** The index that the set's writes go to. */
    default String getActiveWriteIndex() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> has no stored settings");
    }

    default IndexSetConfig getConfig() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> has no stored settings");
    }

    default void setUp() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> has no stored settings");
    }

    default void cycle() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> has no stored settings");
    }
}
