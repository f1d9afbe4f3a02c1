/*
 * Per stream, the catalog entry's table is loaded from the active catalog, a scan is planned with
 * the Iceberg expression taken from the filter, and the record counts and file sizes of the
 * planned data files are summed. The catalog service supplies the entries and the runtime service
 * the active catalog; the sums are collected by stream id into a SizeEstimatesOverview.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;

/**
 * Estimates how much data a retrieval of the given streams and filter would bring back: per
 * stream, the rows and bytes of the table's data files that the filter's Iceberg part may match.
 * In-memory filters are not applied; a file counts whole.
 */
public class DataLakeEstimationService {
    private final DataLakeCatalogService catalogService;
    private final DataLakeRuntimeService runtimeService;

    @Inject
    public DataLakeEstimationService(DataLakeCatalogService catalogService, DataLakeRuntimeService runtimeService) {
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
    }

    /**
     * Streams without a table in the active backend are left out; without an active backend the
     * overview is empty.
     */
    public SizeEstimatesOverview estimateSize(Set<String> streamIds, DataLakeFilter dataLakeFilter) {
        final Optional<IcebergCatalog> catalog = runtimeService.activeCatalog();
        // Checked before the filter is converted, so an empty request or a missing backend returns
        // without any catalog lookup.
        if (streamIds.isEmpty() || catalog.isEmpty()) {
            return SizeEstimatesOverview.empty();
        }
        final Expression expression = dataLakeFilter.icebergFilter().toExpression();
        final Map<String, SizeEstimatesOverview.StreamEstimate> estimates = new HashMap<>();
        // Try-with-resources closes the entry stream even if loading or scanning a table throws.
        try (Stream<CatalogEntry> entries = catalogService.findByStreamIds(streamIds)) {
            // Entries with no table recorded are skipped; if a stream has several entries, e.g.
            // under two configurations, the later estimate overwrites the earlier one in the map.
            entries.filter(entry -> entry.icebergTableIdentifier() != null)
                    .forEach(entry -> estimate(catalog.get(), entry.icebergTableIdentifier(), expression)
                            .ifPresent(estimate -> estimates.put(entry.streamId(), estimate)));
        }
        return SizeEstimatesOverview.of(estimates);
    }

    private static Optional<SizeEstimatesOverview.StreamEstimate> estimate(IcebergCatalog catalog, TableIdentifier identifier, Expression expression) {
        final Table table;
        try {
            // A table dropped since the catalog last recorded it yields no estimate, so only that
            // stream is left out instead of the whole request failing.
            table = catalog.loadTable(identifier);
        } catch (NoSuchTableException e) {
            return Optional.empty();
        }
        // A table without a current snapshot has no data files, so it counts as zero rows and zero
        // bytes and no scan is planned.
        if (table.currentSnapshot() == null) {
            return Optional.of(new SizeEstimatesOverview.StreamEstimate(0, 0));
        }
        long rows = 0;
        long size = 0;
        // planFiles keeps only the files whose metadata may match the expression, and each kept
        // file counts whole, e.g. files of 1000 and 500 rows, of 2 MB and 1 MB, give 1500 rows and
        // 3 MB.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(expression).planFiles()) {
            for (FileScanTask task : tasks) {
                rows += task.file().recordCount();
                size += task.file().fileSizeInBytes();
            }
        } catch (IOException e) {
            // Closing the planned files can throw IOException; it is rethrown unchecked and
            // propagates out of estimateSize.
            throw new UncheckedIOException(e);
        }
        return Optional.of(new SizeEstimatesOverview.StreamEstimate(rows, size));
    }
}
