package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

/**
 * Index helpers of the archive plug-in.
 */
public class IndexTools {
    /**
     * The name of an index restored into the given index set. Restoring into an index set needs
     * the archive plug-in's index sets, which are not part of this build.
     */
    public String restoredIndexName(String name, IndexSet indexSet) {
        throw new UnsupportedOperationException("Restoring archives into an index set is not in this build");
    }
}
