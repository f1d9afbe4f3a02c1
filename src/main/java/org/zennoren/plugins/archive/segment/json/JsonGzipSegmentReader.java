/*
 * Streams a segment file line by line through one UTF-8 BufferedReader, unzipping it first when
 * the config's compression is GZIP. The iterator reads ahead at most one line: hasNext fills a
 * one-line buffer and next empties it, parsing the line into an IndexDocument. All iterators share
 * the one reader, so a second iterator continues where the first stopped instead of starting over.
 * close releases the reader and the stream under it.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * Reads the documents of a segment file written by JsonSegmentWriter, uncompressing it as the
 * config says: one document a line, an empty line as an empty result. A line that is no JSON
 * document ends the reading with an UncheckedIOException naming the segment.
 */
public class JsonGzipSegmentReader implements Closeable, Iterable<Optional<IndexDocument>> {
    /**
     * LinkedHashMap keeps each document's fields in the order they appear on the line.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> FIELDS = new TypeReference<>() {};

    private final Path segmentPath;
    private final BufferedReader reader;
    private final ObjectMapper objectMapper;

    public JsonGzipSegmentReader(Path segmentPath, InputStream inputStream, ArchiveConfig archiveConfig, ObjectMapper objectMapper) throws IOException {
        this.segmentPath = segmentPath;
        this.objectMapper = objectMapper;
        // The compression must match the config the segment was written with. A GZIP setting on a
        // plain file fails already here, because GZIPInputStream reads the header in its
        // constructor.
        final InputStream uncompressed = switch (archiveConfig.segmentCompressionType()) {
            case GZIP -> new GZIPInputStream(inputStream);
            case NONE -> inputStream;
        };
        this.reader = new BufferedReader(new InputStreamReader(uncompressed, StandardCharsets.UTF_8));
    }

    @Override
    public Iterator<Optional<IndexDocument>> iterator() {
        return new Iterator<>() {
            private String line;

            @Override
            public boolean hasNext() {
                // Reads only when nothing is buffered, so repeated hasNext calls never skip a
                // line.
                if (line == null) {
                    try {
                        line = reader.readLine();
                    } catch (IOException e) {
                        throw new UncheckedIOException("Unable to read segment " + segmentPath, e);
                    }
                }
                return line != null;
            }

            @Override
            public Optional<IndexDocument> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final String current = line;
                // Clearing the buffer makes the next hasNext read the following line.
                line = null;
                // isBlank also counts a line of only spaces or tabs as empty.
                if (current.isBlank()) {
                    return Optional.empty();
                }
                try {
                    return Optional.of(new IndexDocument(objectMapper.readValue(current, FIELDS)));
                } catch (IOException e) {
                    throw new UncheckedIOException("Unable to parse a document of segment " + segmentPath, e);
                }
            }
        };
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
