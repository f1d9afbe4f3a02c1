package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.ExpireSnapshots;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.StrictMetricsEvaluator;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergActionCancelledException;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;

/**
 * Runs Iceberg maintenance actions on a table: data file compaction and snapshot expiry. Each
 * action reports to its context how many items it has (files to rewrite, snapshots to expire)
 * and how many it finished, and stops with {@link IcebergActionCancelledException} once the
 * context says it is cancelled.
 */
public class IcebergActionRunner {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergActionRunner.class);

    /**
     * Merges the small data files whose rows all match the filter: files below the target size
     * are packed into groups of up to the target size (in timestamp order), and each group of two
     * or more files is rewritten into new files of up to the target size and committed on its own.
     * A cancel stops before the next group; the groups committed before it stay.
     *
     * @param maxConcurrentFileGroupRewrites how many groups are rewritten at once; one without it
     */
    public void runCompactDataFiles(Table table,
                                    Expression filter,
                                    long targetFileSizeBytes,
                                    Optional<Integer> maxConcurrentFileGroupRewrites,
                                    DefaultIcebergActionContext actionContext) {
        if (table.currentSnapshot() == null) {
            return;
        }
        // the rewrites check for conflicting changes from the snapshot the groups were planned on
        final long plannedSnapshotId = table.currentSnapshot().snapshotId();
        final List<List<DataFile>> groups = planFileGroups(table, filter, targetFileSizeBytes);
        final long total = groups.stream().mapToLong(List::size).sum();
        if (total == 0) {
            return;
        }
        actionContext.totalConsumer().accept(total);
        LOG.debug("Compacting {} data files of table <{}> in {} groups", total, table.name(), groups.size());

        final int threads = Math.max(1, maxConcurrentFileGroupRewrites.orElse(1));
        final Object commitLock = new Object();
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(threads, groups.size()));
        try {
            final List<Future<?>> futures = new ArrayList<>();
            for (List<DataFile> group : groups) {
                futures.add(executor.submit(() -> {
                    checkCancelled(actionContext);
                    rewriteGroup(table, plannedSnapshotId, group, targetFileSizeBytes, actionContext, commitLock);
                    actionContext.progressConsumer().accept(group.size());
                }));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    futures.forEach(f -> f.cancel(false));
                    if (e.getCause() instanceof RuntimeException runtimeException) {
                        throw runtimeException;
                    }
                    throw new IllegalStateException("Compaction of table " + table.name() + " failed", e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    futures.forEach(f -> f.cancel(true));
                    throw new IcebergActionCancelledException("Compaction of table " + table.name() + " was interrupted");
                }
            }
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Expires the snapshots older than the given time, always keeping the last {@code retainLast}
     * (at least one), and deletes the files only they referenced.
     */
    public void runExpireSnapshots(IcebergTableLoader tableLoader,
                                   TableIdentifier tableId,
                                   Instant expireOlderThan,
                                   int retainLast,
                                   DefaultIcebergActionContext actionContext) {
        final Table table = tableLoader.loadTable(tableId);
        // apply() only computes the snapshots to expire (from a refreshed table); commit() computes
        // them again and commits, so the same update serves both.
        final ExpireSnapshots expireSnapshots = table.expireSnapshots()
                .expireOlderThan(expireOlderThan.toEpochMilli())
                .retainLast(Math.max(1, retainLast));
        final List<Snapshot> expired = expireSnapshots.apply();
        if (expired.isEmpty()) {
            return;
        }
        actionContext.totalConsumer().accept(expired.size());
        checkCancelled(actionContext);
        expireSnapshots.commit();
        actionContext.progressConsumer().accept(expired.size());
    }

    /**
     * Reads the rows of a data file of the table (Parquet, the format the data lake writes).
     */
    public static CloseableIterable<Record> readDataFile(Table table, DataFile file) {
        if (file.format() != FileFormat.PARQUET) {
            throw new IllegalStateException("Unsupported data file format " + file.format() + " of " + file.path());
        }
        return IcebergReaderFactory.parquetReader(table, table.schema(), file).build();
    }

    private static List<List<DataFile>> planFileGroups(Table table, Expression filter, long targetFileSizeBytes) {
        final StrictMetricsEvaluator allRowsMatch = new StrictMetricsEvaluator(table.schema(), filter);
        final List<DataFile> candidates = new ArrayList<>();
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(filter).includeColumnStats().planFiles()) {
            for (FileScanTask task : tasks) {
                final DataFile file = task.file();
                if (task.deletes().isEmpty() && file.format() == FileFormat.PARQUET
                        && file.fileSizeInBytes() < targetFileSizeBytes && allRowsMatch.eval(file)) {
                    candidates.add(file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        candidates.sort(Comparator.comparingLong((DataFile file) -> lowerTimestamp(table, file)).thenComparing(file -> file.path().toString()));

        final List<List<DataFile>> groups = new ArrayList<>();
        List<DataFile> group = new ArrayList<>();
        long groupSize = 0;
        for (DataFile file : candidates) {
            if (!group.isEmpty() && groupSize + file.fileSizeInBytes() > targetFileSizeBytes) {
                groups.add(group);
                group = new ArrayList<>();
                groupSize = 0;
            }
            group.add(file);
            groupSize += file.fileSizeInBytes();
        }
        groups.add(group);
        // a single file gets no smaller by rewriting it
        return groups.stream().filter(g -> g.size() > 1).toList();
    }

    private static long lowerTimestamp(Table table, DataFile file) {
        final Types.NestedField field = table.schema().findField(TimeRangeFilterExpression.TIMESTAMP_COLUMN);
        final ByteBuffer bound = field == null || file.lowerBounds() == null ? null : file.lowerBounds().get(field.fieldId());
        if (bound == null || !(Conversions.fromByteBuffer(field.type(), bound) instanceof Long value)) {
            return Long.MIN_VALUE;
        }
        return value;
    }

    private static void rewriteGroup(Table table, long plannedSnapshotId, List<DataFile> group, long targetFileSizeBytes,
                                     DefaultIcebergActionContext actionContext, Object commitLock) {
        // The group's rows are written again as the writer writes a flush
        final IcebergWriter.TableWrite rewrite = new IcebergWriter.TableWrite(table, targetFileSizeBytes);
        try {
            for (DataFile file : group) {
                checkCancelled(actionContext);
                try (CloseableIterable<Record> records = readDataFile(table, file)) {
                    records.forEach(rewrite::write);
                }
            }
            final List<DataFile> written = rewrite.close();
            checkCancelled(actionContext);
            synchronized (commitLock) {
                table.newRewrite()
                        .validateFromSnapshot(plannedSnapshotId)
                        .rewriteFiles(new HashSet<>(group), new HashSet<>(written))
                        .commit();
            }
        } catch (IOException | RuntimeException e) {
            rewrite.discard();
            if (e instanceof IOException ioException) {
                throw new UncheckedIOException(ioException);
            }
            throw (RuntimeException) e;
        }
    }

    private static void checkCancelled(DefaultIcebergActionContext actionContext) {
        if (Boolean.TRUE.equals(actionContext.cancelled().get())) {
            throw new IcebergActionCancelledException("The Iceberg action was cancelled");
        }
    }

    /**
     * Deletes a data file that was written but not committed; a failure is only logged.
     */
    public static void deleteQuietly(Table table, DataFile file) {
        try {
            table.io().deleteFile(file.path().toString());
        } catch (Exception e) {
            LOG.warn("Couldn't delete the uncommitted data file <{}>", file.path(), e);
        }
    }
}
