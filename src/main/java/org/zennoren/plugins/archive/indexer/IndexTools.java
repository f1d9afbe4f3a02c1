package org.zennoren.plugins.archive.indexer;

import java.util.Locale;

import org.graylog2.indexer.IndexSet;

/**
 * Index helpers of the archive plug-in.
 */
public class IndexTools {
    /**
     * The name of an index restored into the given index set: the set's prefix and the name, in
     * lower case, with every character other than letters, digits, '-' and '_' as '_'.
     */
    public String restoredIndexName(String name, IndexSet indexSet) {
        return (indexSet.getIndexPrefix() + "_" + name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }
}
