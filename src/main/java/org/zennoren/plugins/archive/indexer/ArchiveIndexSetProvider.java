package org.zennoren.plugins.archive.indexer;

import java.util.Optional;

import org.graylog2.indexer.IndexSet;

/**
 * Gives the index set that restored archives are written into. The archive plug-in that creates
 * and keeps that index set is not part of this build, so there is none to give.
 */
public class ArchiveIndexSetProvider {
    public Optional<IndexSet> get() {
        return Optional.empty();
    }
}
