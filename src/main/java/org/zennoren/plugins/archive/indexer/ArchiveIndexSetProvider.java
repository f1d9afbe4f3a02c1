package org.zennoren.plugins.archive.indexer;

import java.util.Optional;

import org.graylog2.indexer.IndexSet;

/**
 * Gives the index set that restored archives are written into: the indices of the
 * {@value #RESTORED_ARCHIVE_INDEX_PREFIX} prefix.
 */
public class ArchiveIndexSetProvider {
    public static final String RESTORED_ARCHIVE_INDEX_PREFIX = "restored-archive";

    private static final IndexSet RESTORED_ARCHIVES = () -> RESTORED_ARCHIVE_INDEX_PREFIX;

    public Optional<IndexSet> get() {
        return Optional.of(RESTORED_ARCHIVES);
    }
}
