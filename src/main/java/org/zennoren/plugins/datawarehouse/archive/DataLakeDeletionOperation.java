/*
 * Deletes data from Iceberg tables of a catalog, either by dropping whole tables or by removing
 * the rows of a timestamp range. deleteArchive goes through the given identifiers in order, calls
 * dropTable or deleteRows for each one, and reports progress after every table. On a full delete,
 * catalog entries are cleared only after the loop. deleteRows plans the files that may hold rows
 * in range. It removes files whose column bounds prove every row is in range and rewrites partly
 * matching files into new Parquet files of the remaining rows. All of a table's changes are staged
 * in one OverwriteFiles that commits at most once.
 */
package org.zennoren.plugins.datawarehouse.archive;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.OverwriteFiles;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.StrictMetricsEvaluator;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.datawarehouse.DataLakeCatalogService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;

/**
 * Deletes data from data lake tables, the whole tables or the rows of a time range.
 */
public class DataLakeDeletionOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDeletionOperation.class);

    private final DataLakeCatalogService catalogService;

    @Inject
    public DataLakeDeletionOperation(DataLakeCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * A full delete drops each table with its files and clears the tables from the catalog
     * entries. Otherwise the rows from {@code timestampFrom} to {@code timestampTo}, both included
     * (a missing bound leaves the range open), are deleted: data files holding only such rows are
     * removed, files holding some are replaced by a file of the other rows, in one commit per
     * table. Tables that do not exist are skipped.
     *
     * @param progress receives the progress in percent, after each table
     */
    public void deleteArchive(IcebergCatalog catalog,
                              List<TableIdentifier> tableIdentifiers,
                              @Nullable Instant timestampFrom,
                              @Nullable Instant timestampTo,
                              boolean fullDelete,
                              IntConsumer progress) {
        // The range expression has both bounds inclusive. It is built once and reused for every
        // table, and is not used on a full delete.
        final Expression range = TimeRangeFilterExpression.of(timestampFrom, timestampTo, true, true).toExpression();
        for (int i = 0; i < tableIdentifiers.size(); i++) {
            final TableIdentifier tableIdentifier = tableIdentifiers.get(i);
            if (fullDelete) {
                // The second argument asks the catalog to purge the table's files as well. A false
                // result means the table was not there.
                if (!catalog.dropTable(tableIdentifier, true)) {
                    LOG.info("Table <{}> to delete does not exist", tableIdentifier);
                }
            } else {
                try {
                    deleteRows(catalog.loadTable(tableIdentifier), range);
                } catch (NoSuchTableException e) {
                    LOG.info("Table <{}> to delete from does not exist", tableIdentifier);
                }
            }
            // Integer division: with 3 tables, progress goes 33, 66, 100. The last table always
            // gives 100, since n * 100 / n is 100.
            progress.accept((i + 1) * 100 / tableIdentifiers.size());
        }
        // This runs after the loop, so a drop that throws leaves every catalog entry in place.
        if (fullDelete) {
            catalogService.clearTableIdentifiers(tableIdentifiers);
        }
        // With no tables the loop reports nothing, so 100 is sent here to mark completion.
        if (tableIdentifiers.isEmpty()) {
            progress.accept(100);
        }
    }

    private static void deleteRows(Table table, Expression range) {
        // A table without a snapshot has no data files to scan.
        if (table.currentSnapshot() == null) {
            return;
        }
        // This evaluator answers true only when a file's column bounds prove every row is in
        // range, so such files can be removed without being read.
        final StrictMetricsEvaluator allRowsMatch = new StrictMetricsEvaluator(table.schema(), range);
        // Row-level check for files that the strict bounds check could not settle.
        final Evaluator rowMatches = new Evaluator(table.schema().asStruct(), range);
        // The wrapper turns generic record values into the internal representations the row
        // evaluator expects, such as timestamps as microseconds.
        final InternalRecordWrapper wrapper = new InternalRecordWrapper(table.schema().asStruct());
        final GenericAppenderFactory appenderFactory = new GenericAppenderFactory(table.schema(), table.spec());
        // Partition id 1 and the current nanos as task id name the output files of this run. All
        // replacement files are written as Parquet.
        final OutputFileFactory fileFactory = OutputFileFactory.builderFor(table, 1, System.nanoTime())
                .format(FileFormat.PARQUET)
                .build();

        // All deletions and additions for this table are staged here and applied together by the
        // single commit below.
        final OverwriteFiles overwrite = table.newOverwrite();
        final List<DataFile> written = new ArrayList<>();
        int deleted = 0;
        // The range filter skips files whose bounds show no row can match. Column stats are
        // requested because the strict evaluator reads them.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(range).includeColumnStats().planFiles()) {
            for (FileScanTask task : tasks) {
                final DataFile file = task.file();
                if (allRowsMatch.eval(file)) {
                    overwrite.deleteFile(file);
                    deleted++;
                    continue;
                }
                // some rows of the file may be in range: the others are copied into a new file
                DataWriter<Record> writer = appenderFactory.newDataWriter(
                        fileFactory.newOutputFile(task.spec(), file.partition()), FileFormat.PARQUET, file.partition());
                // Counts the rows copied into the new file, to compare with the original file's
                // record count.
                long kept = 0;
                try (CloseableIterable<Record> records = IcebergActionRunner.readDataFile(table, file)) {
                    for (Record record : records) {
                        // Rows outside the range are kept: a file of 10 rows with 3 in range
                        // writes 7.
                        if (!rowMatches.eval(wrapper.wrap(record))) {
                            writer.write(record);
                            kept++;
                        }
                    }
                } finally {
                    // The writer is closed even if reading fails, and it must be closed before
                    // toDataFile can describe the finished file.
                    writer.close();
                }
                final DataFile keptFile = writer.toDataFile();
                // No row matched, so the original stays and is not staged for deletion. Its copy
                // is removed from storage.
                if (kept == file.recordCount()) {
                    table.io().deleteFile(keptFile.path().toString());
                    continue;
                }
                overwrite.deleteFile(file);
                deleted++;
                // With kept at 0 every row matched, so the original is only deleted and its empty
                // copy is discarded.
                if (kept > 0) {
                    // Tracked so the replacement files can be removed if a later file or the
                    // commit fails.
                    written.add(keptFile);
                    overwrite.addFile(keptFile);
                } else {
                    table.io().deleteFile(keptFile.path().toString());
                }
            }
            // Without any staged change there is no commit, so no empty snapshot is created.
            if (deleted > 0) {
                overwrite.commit();
                LOG.info("Deleted rows of table <{}> from {} data files", table.name(), deleted);
            }
        } catch (IOException | RuntimeException e) {
            // The replacement files written so far are removed, because the uncommitted overwrite
            // leaves them unreferenced. The exception is then rethrown, with an IOException
            // wrapped as unchecked.
            written.forEach(file -> IcebergActionRunner.deleteQuietly(table, file));
            if (e instanceof IOException ioException) {
                throw new UncheckedIOException(ioException);
            }
            throw (RuntimeException) e;
        }
    }
}
