/*
 * Tests FSBackend directly: index fills a fresh MongoDB collection with timed messages, archive
 * runs createArchive at the fixed CREATED_AT time, and each test checks the written directory, the
 * segments read back with JsonGzipSegmentReader and the catalog entry in ArchiveMetadataService.
 * Further tests cover output-path templates, segment naming, compression and checksums taken from
 * the cluster ArchiveConfig, batch-size halving through an IndexTools subclass, restore batching
 * with progress kept by RecordingContext, deletion and unreadable metadata. Tests that write an
 * ArchiveConfig rely on defaultArchiveConfig removing it after each test. ArchivesResourceTest
 * reuses index, archive and CREATED_AT.
 */
package org.zennoren.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;

import com.google.common.hash.Hashing;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.indexer.BatchSizeTooLargeException;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTO;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonGzipSegmentReader;
import org.zennoren.scheduler.JobExecutionContext;

class FSBackendTest {
    /**
     * Fixed creation time passed to every archive call, so ${year}/${month} resolves to 2024/03
     * and tests can recompute the output directory.
     */
    static final DateTime CREATED_AT = new DateTime(2024, 3, 5, 10, 30, DateTimeZone.UTC);

    @AfterEach
    void defaultArchiveConfig() {
        // Removes any ArchiveConfig a test wrote, such as the compression or batch-size configs,
        // so later backends see the defaults again.
        injector().getInstance(ClusterConfigService.class).remove(ArchiveConfig.class);
    }

    /** An index of count messages, one a minute from 2024-01-01 00:00 UTC, in stream s1 (even) or s2 (odd). */
    static String index(int count) {
        // An ObjectId suffix keeps each index name unique.
        final String index = "graylog_archive_" + new ObjectId().toHexString();
        final List<Document> documents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // For i = 4 this gives id doc-4, timestamp 00:04, message "message 4", source host-1
            // and streams [s1]; the ids run in insertion order, which the single-segment test
            // reads back unchanged.
            documents.add(new Document("_id", "doc-" + i)
                    .append("timestamp", new Date(new DateTime(2024, 1, 1, 0, i, DateTimeZone.UTC).getMillis()))
                    .append("message", "message " + i)
                    .append("source", "host-" + (i % 3))
                    .append("streams", List.of(i % 2 == 0 ? "s1" : "s2")));
        }
        collection(index).insertMany(documents);
        return index;
    }

    static ArchiveBackendConfig config(Path root, String template) {
        // Each config gets a new random id, so two backends on the same root still differ in id;
        // the path setting is the root joined with the template.
        return new ArchiveBackendConfig(new ObjectId().toHexString(), "Local", "archives on this node",
                FSBackendSettingsDTO.create(root.resolve(template).toString()));
    }

    static FSBackend backend(Path root) {
        // Built by the injector's factory with a year/month template, so archives land under
        // root/2024/03.
        return injector().getInstance(FSBackend.Factory.class).create(config(root, "${year}/${month}"));
    }

    /** The backend reading through the given index tools, everything else from the injector. */
    static FSBackend backend(Path root, IndexTools indexTools) {
        // Same wiring as the factory but with the given IndexTools, so a test can intercept
        // scrolling; the scroll batch size comes from the archive_scroll_batch_size binding, which
        // the halving tests show starts at 500 here.
        return new FSBackend(config(root, "${year}/${month}"), injector().getInstance(ArchiveConfigProvider.class),
                injector().getInstance(OutputTemplate.Factory.class), indexTools,
                injector().getInstance(ArchiveObjectMapperProvider.class),
                injector().getInstance(Key.get(Integer.class, Names.named("archive_scroll_batch_size"))),
                injector().getInstance(ArchiveMetadataService.class), injector().getInstance(IndexArchiveMetadataGenerator.class),
                injector().getInstance(MessageFactory.class), injector().getInstance(Messages.class),
                injector().getInstance(IndexArchiveMetadata.Converter.class));
    }

    static CatalogEntryDTO entry(FSBackend backend, String archiveId) {
        return injector().getInstance(ArchiveMetadataService.class).findByBackendAndArchiveId(backend.id(), archiveId).orElseThrow();
    }

    static List<IndexDocument> read(Path segment, ArchiveConfig.CompressionType compressionType) throws IOException {
        // Default archive config except for the compression, so the reader decodes the segment the
        // way it was written.
        final ArchiveConfig config = ArchiveConfig.createDefault().toBuilder().segmentCompressionType(compressionType).build();
        final List<IndexDocument> documents = new ArrayList<>();
        try (JsonGzipSegmentReader reader = new JsonGzipSegmentReader(segment, Files.newInputStream(segment), config,
                injector().getInstance(ArchiveObjectMapperProvider.class).get())) {
            // orElseThrow fails the read when the reader yields an empty document.
            reader.forEach(document -> documents.add(document.orElseThrow()));
        }
        return documents;
    }

    static List<String> files(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            // Names are sorted so they can be compared with fixed lists.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    static void archive(FSBackend backend, String archiveId, String index, long documents, int threads) throws ArchivingException {
        // Passes no stream filter, a fresh progress monitor, CREATED_AT, the number of documents
        // the archive must reach and the number of threads.
        backend.createArchive(archiveId, index, Optional.empty(), backend.createProgressMonitor(index), CREATED_AT, documents, threads);
    }

    /** A job context whose progress reports are kept, cancelled by none. */
    static class RecordingContext extends JobExecutionContext {
        /**
         * Every progress value reported during a restore, in order.
         */
        final List<Integer> progress = new ArrayList<>();

        RecordingContext() {
            // No collaborators are passed; the supplier answers false so nothing is cancelled, and
            // isCancelled is overridden to the same effect.
            super(null, null, null, () -> false);
        }

        @Override
        public void updateProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    // Jobs

    @Test
    void createArchiveWritesSegmentsMetadataAndCatalogEntry() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(5);

        archive(backend, "a1", index, 5, 1);

        // CREATED_AT gives 2024/03, and the archive id becomes the last directory.
        final Path directory = root.resolve("2024/03/a1");
        assertEquals(directory, backend.outputPath("a1", CREATED_AT));
        // One thread writes a single segment without a slice number, next to the metadata file.
        assertEquals(List.of("archive-metadata.json", "archive-segment.jsonl.gz"), files(directory));
        final List<IndexDocument> documents = read(directory.resolve("archive-segment.jsonl.gz"), ArchiveConfig.CompressionType.GZIP);
        // Documents come back in index order with their timestamps intact.
        assertEquals(List.of("doc-0", "doc-1", "doc-2", "doc-3", "doc-4"), documents.stream().map(d -> d.fields().get("_id")).toList());
        assertEquals(new DateTime(2024, 1, 1, 0, 4, DateTimeZone.UTC), documents.get(4).getTimestamp());

        final CatalogEntryDTO entry = entry(backend, "a1");
        assertEquals(index, entry.indexName());
        assertEquals(5, entry.documentCount());
        assertEquals(new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC), entry.timestampMin());
        assertEquals(new DateTime(2024, 1, 1, 0, 4, DateTimeZone.UTC), entry.timestampMax());
        assertEquals("archive-segment.jsonl.gz", entry.segments().get(0).path());
        assertEquals(Files.size(directory.resolve("archive-segment.jsonl.gz")), entry.segments().get(0).size());
        // With GZIP the raw size exceeds the stored size, and the stored size equals the file
        // size.
        assertTrue(entry.segments().get(0).rawSize() > entry.segments().get(0).size());
        // The checksum is the CRC32 of the compressed file's bytes, written as eight lowercase hex
        // digits that %08x pads with zeros.
        final CRC32 crc32 = new CRC32();
        crc32.update(Files.readAllBytes(directory.resolve("archive-segment.jsonl.gz")));
        assertEquals(Checksum.of(String.format("%08x", crc32.getValue()), Checksum.Type.CRC32), entry.segments().get(0).checksum());
    }

    @Test
    void archiveOfSameIdAgainIsSkipped() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(3);
        archive(backend, "again", index, 3, 1);
        // A file added to the finished archive directory.
        final Path marker = Files.writeString(backend.outputPath("again", CREATED_AT).resolve("marker"), "kept");

        // Archiving the same id again leaves the directory alone, so the marker survives.
        archive(backend, "again", index, 3, 1);

        assertTrue(Files.exists(marker));
    }

    @Test
    void cancelledArchiveLeavesNoDirectory() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(3);
        final ArchivingProgressMonitor monitor = backend.createProgressMonitor(index);
        // Cancelled before it starts, the run leaves neither a directory nor a catalog entry.
        monitor.cancel();

        backend.createArchive("cancelled", index, Optional.empty(), monitor, CREATED_AT, 3, 1);

        assertFalse(Files.exists(backend.outputPath("cancelled", CREATED_AT)));
        assertTrue(injector().getInstance(ArchiveMetadataService.class).findByBackendAndArchiveId(backend.id(), "cancelled").isEmpty());
    }

    @Test
    void fewerDocumentsThanAskedFailAndLeaveNoDirectory() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(3);

        // Expecting 4 documents from an index of 3 fails with both counts in the message, and the
        // partial directory is removed.
        final ArchivingException e = assertThrows(ArchivingException.class, () -> archive(backend, "short", index, 4, 1));

        assertEquals("Archived only 3 out of 4 documents of index " + index + ", not deleting/closing index " + index, e.getMessage());
        assertFalse(Files.exists(backend.outputPath("short", CREATED_AT)));
    }

    @Test
    void threadsWriteOneSliceEach() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(20);

        // Three threads write one segment each, numbered 0 to 2.
        archive(backend, "sliced", index, 20, 3);

        final Path directory = backend.outputPath("sliced", CREATED_AT);
        final List<String> segments = List.of("archive-segment-0.jsonl.gz", "archive-segment-1.jsonl.gz", "archive-segment-2.jsonl.gz");
        assertEquals(Stream.concat(Stream.of("archive-metadata.json"), segments.stream()).toList(), files(directory));
        final Set<Object> ids = new HashSet<>();
        for (String segment : segments) {
            // HashSet.add returns false for a repeat, so this asserts that no document is in two
            // slices; with 20 ids collected, every document was written exactly once.
            read(directory.resolve(segment), ArchiveConfig.CompressionType.GZIP).forEach(document -> assertTrue(ids.add(document.fields().get("_id"))));
        }
        assertEquals(20, ids.size());
        // The catalog lists the segments in slice order.
        assertEquals(segments, entry(backend, "sliced").segments().stream().map(SegmentDTO::path).toList());
    }

    @Test
    void loadAndLoadAllMetadata() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(4);
        archive(backend, "l1", index, 4, 1);
        // Two archives of the same index, made with one and with two threads, so loadAllMetadata
        // has to find both under the root.
        archive(backend, "l2", index, 4, 2);

        // load reads the metadata file of the catalog entry's archive, and its fields match what
        // archive passed in.
        final IndexArchiveMetadata metadata = backend.load(entry(backend, "l1")).orElseThrow();

        assertEquals("l1", metadata.archiveId());
        assertEquals(index, metadata.indexName());
        assertEquals(CREATED_AT, metadata.createdAt());
        assertEquals(4, metadata.documentCount());
        assertEquals(Set.of("l1", "l2"), backend.loadAllMetadata().stream().map(IndexArchiveMetadata::archiveId).collect(Collectors.toSet()));
        // The scanned result holds an equal metadata object, not only one with the same id.
        assertTrue(backend.loadAllMetadata().contains(metadata));
    }

    @Test
    void aRootFolderNotMadeYetHoldsNoMetadata() throws Exception {
        // A root that does not exist yet yields an empty list rather than an error.
        assertTrue(backend(Files.createTempDirectory("archives").resolve("archives2")).loadAllMetadata().isEmpty());
    }

    // Rules: output path and root

    @Test
    void outputPathFollowsTemplateAndRoot() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = injector().getInstance(FSBackend.Factory.class)
                .create(config(root, "x/${year}-${month}-${day}/${hour}${minute}${second}/${job_id}"));

        // CREATED_AT 10:30:00 fills ${hour}${minute}${second} as 103000, and ${job_id} resolves to
        // j1 before the archive id j1 is appended again.
        assertEquals(root.resolve("x/2024-03-05/103000/j1/j1"), backend.outputPath("j1", CREATED_AT));
        // The root path is the directories before the first variable: x here, and the whole path
        // for a template with no variables.
        assertEquals(root.resolve("x"), backend.outputRootPath());
        assertEquals(root.resolve("plain"), injector().getInstance(FSBackend.Factory.class).create(config(root, "plain")).outputRootPath());

        final FSBackend unknown = injector().getInstance(FSBackend.Factory.class).create(config(root, "${index}"));
        // ${index} is not a known variable, so resolving the path throws.
        assertThrows(IllegalArgumentException.class, () -> unknown.outputPath("j1", CREATED_AT));
        final OutputTemplate template = injector().getInstance(OutputTemplate.Factory.class).create("j1", CREATED_AT);
        // An unclosed ${ and an empty ${} are invalid, while a path without variables is valid.
        assertFalse(template.isValid("/data/${year"));
        assertFalse(template.isValid("/data/${}"));
        assertTrue(template.isValid("/data/archives"));
    }

    // Rules: segments follow the archive config (compression, name, checksum)

    @Test
    void uncompressedSegmentsWhenConfigSaysSo() throws Exception {
        // No compression, the prefix part and SHA-256 checksums all come from this cluster config,
        // written before the backend is made.
        injector().getInstance(ClusterConfigService.class).write(ArchiveConfig.createDefault().toBuilder()
                .segmentCompressionType(ArchiveConfig.CompressionType.NONE).segmentFilenamePrefix("part")
                .segmentChecksumType(Checksum.Type.SHA256).build());
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(2);

        archive(backend, "plain", index, 2, 1);

        // Without compression the segment name is the prefix plus .jsonl, with one JSON line per
        // document.
        final Path segment = backend.outputPath("plain", CREATED_AT).resolve("part.jsonl");
        assertEquals(2, Files.readAllLines(segment).size());
        assertEquals(2, read(segment, ArchiveConfig.CompressionType.NONE).size());
        assertEquals(ArchiveConfig.CompressionType.NONE, entry(backend, "plain").segments().get(0).compressionType());
        // The SHA-256 checksum is Guava's hex string of the file's bytes.
        assertEquals(Checksum.of(Hashing.sha256().hashBytes(Files.readAllBytes(segment)).toString(), Checksum.Type.SHA256),
                entry(backend, "plain").segments().get(0).checksum());
    }

    // Rules: batch halving to 0

    /** Index tools whose cluster refuses batches above the limit. */
    static IndexTools refusingAbove(int limit, List<Integer> tried) {
        return new IndexTools(injector().getInstance(Messages.class)) {
            @Override
            public void scrollIndices(Set<String> indices, Optional<Set<String>> includedStreams, int batchSize,
                                      DocumentsConsumer consumer, int slices, @Nullable Integer slice) {
                // Records each batch size tried, then refuses any size above the limit with the
                // exception the backend answers by halving.
                tried.add(batchSize);
                if (batchSize > limit) {
                    throw new BatchSizeTooLargeException("Batch of " + batchSize + " is too large");
                }
                super.scrollIndices(indices, includedStreams, batchSize, consumer, slices, slice);
            }
        };
    }

    @Test
    void refusedBatchesAreHalved() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final List<Integer> tried = new ArrayList<>();
        final FSBackend backend = backend(root, refusingAbove(100, tried));
        final String index = index(5);

        archive(backend, "halved", index, 5, 1);

        // Integer halving from 500 gives 250, 125 and then 62, the first size at or below 100,
        // which succeeds and archives all 5 documents.
        assertEquals(List.of(500, 250, 125, 62), tried);
        assertEquals(5, entry(backend, "halved").documentCount());
    }

    @Test
    void batchHalvedToZeroAbortsAndLeavesNoDirectory() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final List<Integer> tried = new ArrayList<>();
        final FSBackend backend = backend(root, refusingAbove(0, tried));
        final String index = index(5);

        final ArchivingException e = assertThrows(ArchivingException.class, () -> archive(backend, "zero", index, 5, 1));

        // With limit 0 every size fails: 500 halves down to 1, and halving 1 gives 0, which is not
        // tried; the run aborts with an IllegalStateException two causes deep and removes the
        // directory.
        assertEquals(List.of(500, 250, 125, 62, 31, 15, 7, 3, 1), tried);
        assertInstanceOf(IllegalStateException.class, e.getCause().getCause());
        assertFalse(Files.exists(backend.outputPath("zero", CREATED_AT)));
    }

    // Rules: restore batches and progress

    @Test
    void restoreIndexesInBatchesAndReportsProgress() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(5);
        // doc-3 loses its message before archiving, and the restore below leaves it out of the
        // restored index.
        collection(index).updateOne(new Document("_id", "doc-3"), new Document("$unset", new Document("message", "")));
        archive(backend, "r1", index, 5, 1);
        // A restore batch size of 2, written after archiving so that it only affects the restore.
        injector().getInstance(ClusterConfigService.class).write(ArchiveConfig.createDefault().toBuilder().restoreIndexBatchSize(2).build());
        final IndexTools indexTools = injector().getInstance(IndexTools.class);
        final ArchiveIndexSetWrapper indexSet = new ArchiveIndexSetWrapper(
                injector().getInstance(ArchiveIndexSetProvider.class).get().orElseThrow(), index, indexTools);
        final RecordingContext ctx = new RecordingContext();
        final AtomicLong processed = new AtomicLong();

        // Four documents are indexed in batches of two; processed counts those four, and progress
        // is reported three times.
        backend.restoreArchive(backend.load(entry(backend, "r1")).orElseThrow(), indexSet, ctx, processed);

        // The wrapper's active write index is the archived index name prefixed with
        // restored-archive_.
        final String restored = "restored-archive_" + index;
        assertEquals(restored, indexSet.getActiveWriteIndex());
        assertEquals(4, collection(restored).countDocuments());
        assertEquals(0, collection(restored).countDocuments(new Document("_id", "doc-3")));
        assertEquals(4, processed.get());
        assertEquals(List.of(36, 72, 72), ctx.progress);
    }

    // Rules: delete

    @Test
    void deleteRemovesListedFilesAndLeavesUnknownOnes() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(3);
        archive(backend, "d1", index, 3, 1);
        archive(backend, "d2", index, 3, 2);
        // A file the backend did not write, placed in d2's directory.
        final Path unknown = Files.writeString(backend.outputPath("d2", CREATED_AT).resolve("notes.txt"), "mine");

        // Only the files an archive wrote are removed: d1's directory disappears, while d2's stays
        // and holds just the extra file.
        backend.deleteArchive(entry(backend, "d1"));
        backend.deleteArchive(entry(backend, "d2"));

        assertFalse(Files.exists(backend.outputPath("d1", CREATED_AT)));
        assertEquals(List.of("notes.txt"), files(unknown.getParent()));
        // A second backend on the same root has another id and refuses d2's entry with
        // IllegalArgumentException.
        final FSBackend other = backend(root);
        assertThrows(IllegalArgumentException.class, () -> other.deleteArchive(entry(backend, "d2")));
    }

    // Rules: unreadable metadata

    @Test
    void unreadableMetadataIsSkipped() throws Exception {
        final Path root = Files.createTempDirectory("archives");
        final FSBackend backend = backend(root);
        final String index = index(2);
        archive(backend, "broken", index, 2, 1);
        archive(backend, "partial", index, 2, 1);
        archive(backend, "fine", index, 2, 1);
        // One metadata file is not JSON, and another lacks most fields.
        Files.writeString(backend.outputPath("broken", CREATED_AT).resolve("archive-metadata.json"), "{not json");
        Files.writeString(backend.outputPath("partial", CREATED_AT).resolve("archive-metadata.json"), "{\"index_name\":\"x\"}");

        // load returns empty for both instead of throwing, and the root scan keeps only the
        // readable archive.
        assertTrue(backend.load(entry(backend, "broken")).isEmpty());
        assertTrue(backend.load(entry(backend, "partial")).isEmpty());
        assertEquals(List.of("fine"), backend.loadAllMetadata().stream().map(IndexArchiveMetadata::archiveId).toList());
    }
}
