package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.HashingOutputStream;
import com.google.common.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;

/**
 * Writes documents as JSON lines into one segment file in the output directory, compressed as the
 * config says. The file is named by the config's prefix, the slice (when there is one) and the
 * compression, e.g. "archive-segment-2.jsonl.gz". On close, the collector learns the file's size
 * before compression and the hash of its bytes on disk, and the consumer gets the file.
 */
public class JsonSegmentWriter implements ArchiveSegmentWriter {
    private static final byte NEWLINE = '\n';

    private final Path segmentPath;
    private final SegmentMetadataCollector segmentMetadataCollector;
    private final ObjectMapper objectMapper;
    private final Consumer<Path> onSegmentClosed;
    private final Checksum.Type checksumType;
    private final HashingOutputStream hashingStream;
    private final CountingOutputStream rawStream;
    private boolean closed;

    public JsonSegmentWriter(Path outputPath,
                             ArchiveConfig archiveConfig,
                             SegmentMetadataCollector segmentMetadataCollector,
                             ObjectMapper objectMapper,
                             Consumer<Path> onSegmentClosed,
                             @Nullable Integer slice) throws IOException {
        this.segmentPath = outputPath.resolve(segmentFileName(archiveConfig, slice));
        this.segmentMetadataCollector = segmentMetadataCollector;
        this.objectMapper = objectMapper;
        this.onSegmentClosed = onSegmentClosed;
        this.checksumType = archiveConfig.segmentChecksumType();
        this.hashingStream = new HashingOutputStream(archiveConfig.segmentChecksumType().hashFunction(),
                new BufferedOutputStream(Files.newOutputStream(segmentPath)));
        final OutputStream compressed = switch (archiveConfig.segmentCompressionType()) {
            case GZIP -> new GZIPOutputStream(hashingStream);
            case NONE -> hashingStream;
        };
        this.rawStream = new CountingOutputStream(new BufferedOutputStream(compressed));
    }

    /**
     * The prefix, "-" and the slice when there is one, ".jsonl", and ".gz" for gzip.
     */
    private static String segmentFileName(ArchiveConfig archiveConfig, @Nullable Integer slice) {
        return archiveConfig.segmentFilenamePrefix()
                + (slice == null ? "" : "-" + slice)
                + ".jsonl"
                + (archiveConfig.segmentCompressionType() == ArchiveConfig.CompressionType.GZIP ? ".gz" : "");
    }

    @Override
    public void write(IndexDocument document) throws IOException {
        rawStream.write(objectMapper.writeValueAsBytes(document.fields()));
        rawStream.write(NEWLINE);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        rawStream.close();
        segmentMetadataCollector.addSegment(segmentPath.getFileName().toString(), rawStream.getCount(), checksumType.hex(hashingStream.hash()));
        onSegmentClosed.accept(segmentPath);
    }
}
