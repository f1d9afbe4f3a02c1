package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

/**
 * The index set of restored archives, writing into the one index an archive is restored to: the
 * set's restored index name of the archived index (IndexTools.restoredIndexName).
 */
public class ArchiveIndexSetWrapper implements IndexSet {
    private final IndexSet indexSet;
    private final String restoredIndexName;

    public ArchiveIndexSetWrapper(IndexSet indexSet, String indexName, IndexTools indexTools) {
        this.indexSet = indexSet;
        this.restoredIndexName = indexTools.restoredIndexName(indexName, indexSet);
    }

    @Override
    public String getIndexPrefix() {
        return indexSet.getIndexPrefix();
    }

    @Override
    public String getActiveWriteIndex() {
        return restoredIndexName;
    }
}
