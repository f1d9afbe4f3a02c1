/*
 * Serves Iceberg reads, writes and deletes on the local file system, resolving either plain paths
 * or "file:" URIs. Input and output files open streams through Iceberg's local file helpers and
 * wrap them in counting streams. Those streams add to four counters that every file of one
 * instance shares: an operation each time a stream opens, and bytes as they pass. The constructor
 * takes the counters from the registry by name, so instances built on the same registry add to the
 * same counters.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.local;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.FileIOMetricsContext;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;

/**
 * Iceberg FileIO on the local file system (plain paths or "file:" URIs), counting read and
 * written bytes and operations in the metric registry under "org.zennoren.iceberg.file.io.local.".
 */
public class LocalFileIOWithMetrics implements FileIO {
    private static final String METRIC_PREFIX = "org.zennoren.iceberg.file.io.local.";

    /**
     * Marked transient, so Java serialization of this file IO leaves the counters out.
     */
    private final transient Counter readBytes;
    private final transient Counter readOperations;
    private final transient Counter writeBytes;
    private final transient Counter writeOperations;

    public LocalFileIOWithMetrics(MetricRegistry metricRegistry) {
        // MetricRegistry.counter returns the counter already registered under the name or
        // registers a new one. Each name is the prefix followed by Iceberg's metric-context
        // constant.
        this.readBytes = metricRegistry.counter(METRIC_PREFIX + FileIOMetricsContext.READ_BYTES);
        this.readOperations = metricRegistry.counter(METRIC_PREFIX + FileIOMetricsContext.READ_OPERATIONS);
        this.writeBytes = metricRegistry.counter(METRIC_PREFIX + FileIOMetricsContext.WRITE_BYTES);
        this.writeOperations = metricRegistry.counter(METRIC_PREFIX + FileIOMetricsContext.WRITE_OPERATIONS);
    }

    @Override
    public InputFile newInputFile(String location) {
        return new LocalInputFile(location, toPath(location));
    }

    @Override
    public OutputFile newOutputFile(String location) {
        return new LocalOutputFile(location, toPath(location));
    }

    /**
     * Deleting a file that does not exist is not an error.
     */
    @Override
    public void deleteFile(String location) {
        try {
            Files.deleteIfExists(toPath(location));
        } catch (IOException e) {
            // Other failures, such as a non-empty directory or missing permission, are wrapped
            // unchecked because FileIO.deleteFile declares no checked exception.
            throw new UncheckedIOException("Failed to delete file " + location, e);
        }
    }

    private static Path toPath(String location) {
        if (location.startsWith("file:")) {
            return Path.of(URI.create(location));
        }
        return Path.of(location);
    }

    /**
     * The location is kept exactly as given for location() and error messages, while all file
     * access goes through the resolved path.
     */
    private class LocalInputFile implements InputFile {
        private final String location;
        private final Path path;

        LocalInputFile(String location, Path path) {
            this.location = location;
            this.path = path;
        }

        @Override
        public long getLength() {
            try {
                return Files.size(path);
            } catch (java.nio.file.NoSuchFileException e) {
                throw new NotFoundException(e, "File does not exist: %s", location);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to get length of " + location, e);
            }
        }

        @Override
        public SeekableInputStream newStream() {
            // A missing file or a directory fails here, before any read operation is counted.
            if (!Files.isRegularFile(path)) {
                throw new NotFoundException("File does not exist: %s", location);
            }
            // Counted once for each opened stream, not for each read call on it.
            readOperations.inc();
            return new CountingInputStream(org.apache.iceberg.Files.localInput(path.toFile()).newStream());
        }

        @Override
        public String location() {
            return location;
        }

        @Override
        public boolean exists() {
            // Files.exists is also true for a directory, unlike the regular-file check in
            // newStream.
            return Files.exists(path);
        }
    }

    private class LocalOutputFile implements OutputFile {
        private final String location;
        private final Path path;

        LocalOutputFile(String location, Path path) {
            this.location = location;
            this.path = path;
        }

        /**
         * @throws org.apache.iceberg.exceptions.AlreadyExistsException when the file exists
         */
        @Override
        public PositionOutputStream create() {
            // The operation is counted before the stream is opened, so an attempt that then throws
            // because the file exists is counted too.
            writeOperations.inc();
            return new CountingOutputStream(org.apache.iceberg.Files.localOutput(path.toFile()).create());
        }

        @Override
        public PositionOutputStream createOrOverwrite() {
            writeOperations.inc();
            return new CountingOutputStream(org.apache.iceberg.Files.localOutput(path.toFile()).createOrOverwrite());
        }

        @Override
        public String location() {
            return location;
        }

        @Override
        public InputFile toInputFile() {
            // Reading back goes through this instance's counting input file for the same path.
            return new LocalInputFile(location, path);
        }
    }

    /**
     * Passes every call to the delegate and adds to readBytes only the bytes actually returned.
     * Seek and skip move the position without counting, so bytes jumped over are never counted as
     * read.
     */
    private class CountingInputStream extends SeekableInputStream {
        private final SeekableInputStream delegate;

        CountingInputStream(SeekableInputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public long getPos() throws IOException {
            return delegate.getPos();
        }

        @Override
        public void seek(long newPos) throws IOException {
            delegate.seek(newPos);
        }

        @Override
        public int read() throws IOException {
            final int b = delegate.read();
            // At the end of the stream read() returns -1, which is not a byte.
            if (b >= 0) {
                readBytes.inc();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int n = delegate.read(b, off, len);
            // A bulk read returns -1 at the end or 0 for a zero length, and only a positive count
            // is added. For example, asking for 4096 bytes when 1000 remain adds 1000.
            if (n > 0) {
                readBytes.inc(n);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }

    /**
     * Bytes are counted only after the delegate has accepted them, so a write that throws adds
     * nothing.
     */
    private class CountingOutputStream extends PositionOutputStream {
        private final PositionOutputStream delegate;

        CountingOutputStream(PositionOutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public long getPos() throws IOException {
            return delegate.getPos();
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
            writeBytes.inc();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
            // The requested length is added because OutputStream.write of a range either writes
            // all of it or throws.
            writeBytes.inc(len);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
