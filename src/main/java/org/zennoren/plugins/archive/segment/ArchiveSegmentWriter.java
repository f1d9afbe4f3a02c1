package org.zennoren.plugins.archive.segment;

import java.io.Closeable;
import java.io.IOException;

import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * Writes the documents of an archive into segment files; close finishes the segment.
 */
public interface ArchiveSegmentWriter extends Closeable {
    void write(IndexDocument document) throws IOException;
}
