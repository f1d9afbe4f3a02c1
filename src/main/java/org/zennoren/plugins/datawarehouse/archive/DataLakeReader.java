/*
 * Lists the tables of an Iceberg catalog together with their statistics. listTables walks the
 * namespace tree depth-first from the root. For each namespace that exists, it collects the
 * namespace's tables, each paired with the namespace's backend id and the result of
 * tableStatistics. tableStatistics takes the record count from the current snapshot's summary. It
 * takes the time range from the lower and upper bounds each data file keeps for the timestamp
 * column, converted to UTC DateTime values at millisecond precision.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.SnapshotSummary;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.datawarehouse.TableInfo;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;

/**
 * Reads the tables of an Iceberg catalog and their statistics: the record count from the current
 * snapshot's summary and the time range from the bounds that the data files keep for the
 * timestamp column.
 */
public class DataLakeReader {
    /**
     * Name of the column whose file bounds give a table's time range.
     */
    static final String TIMESTAMP_FIELD = "timestamp";

    private final IcebergCatalog catalog;

    @Inject
    public DataLakeReader(@Assisted IcebergCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Every table of the catalog, in all namespaces, with its namespace metadata and statistics.
     */
    public List<TableInfo> listTables() {
        final List<TableInfo> tables = new ArrayList<>();
        // Starting at the empty namespace lists the top-level namespaces first.
        collectTables(Namespace.empty(), tables);
        return tables;
    }

    private void collectTables(Namespace parent, List<TableInfo> tables) {
        for (Namespace namespace : catalog.listNamespaces(parent)) {
            // A namespace level may exist only as the prefix of a deeper one.
            if (catalog.namespaceExists(namespace)) {
                final Map<String, String> metadata = catalog.loadNamespaceMetadata(namespace);
                final TableInfo.NamespaceMetadata namespaceMetadata = new TableInfo.NamespaceMetadata(
                        metadata.get(IcebergCatalog.NAMESPACE_PROPERTY_BACKEND_ID));
                for (TableIdentifier identifier : catalog.listTables(namespace)) {
                    // A table without a snapshot gets null statistics.
                    tables.add(new TableInfo(identifier, namespaceMetadata, tableStatistics(identifier).orElse(null)));
                }
            }
            // Recurses into the children whether or not this level exists, so tables in deeper
            // namespaces are still found.
            collectTables(namespace, tables);
        }
    }

    /**
     * The statistics of the table's current snapshot; empty for a table without one.
     */
    public Optional<TableStatistics> tableStatistics(TableIdentifier identifier) {
        final Table table = catalog.loadTable(identifier);
        final Snapshot snapshot = table.currentSnapshot();
        if (snapshot == null) {
            return Optional.empty();
        }
        // A summary without the total-records entry counts as zero records.
        final long recordCount = Long.parseLong(snapshot.summary().getOrDefault(SnapshotSummary.TOTAL_RECORDS_PROP, "0"));

        final Types.NestedField timestampField = table.schema().findField(TIMESTAMP_FIELD);
        // Without a timestamp column, the statistics carry only the count.
        if (timestampField == null) {
            return Optional.of(new TableStatistics(recordCount, null, null));
        }
        final int fieldId = timestampField.fieldId();
        final Type type = timestampField.type();
        Long min = null;
        Long max = null;
        // Plans the files of the same snapshot whose count was read. Column stats are requested so
        // the bounds maps are filled.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().useSnapshot(snapshot.snapshotId()).includeColumnStats().planFiles()) {
            for (FileScanTask task : tasks) {
                final DataFile file = task.file();
                // Files without bounds, or without a bound for this field, give null and are left
                // out of the min and max.
                final Long lower = toEpochMillis(type, file.lowerBounds() == null ? null : file.lowerBounds().get(fieldId));
                final Long upper = toEpochMillis(type, file.upperBounds() == null ? null : file.upperBounds().get(fieldId));
                // The overall range is the smallest lower bound and the largest upper bound over
                // all files: files spanning 100-200 and 150-300 give 100-300.
                if (lower != null && (min == null || lower < min)) {
                    min = lower;
                }
                if (upper != null && (max == null || upper > max)) {
                    max = upper;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Optional.of(new TableStatistics(recordCount, toDateTime(min), toDateTime(max)));
    }

    /**
     * Decodes a serialized bound into epoch millis. Any type other than TIMESTAMP gives null,
     * which leaves the range empty.
     */
    private static Long toEpochMillis(Type type, ByteBuffer bound) {
        if (bound == null) {
            return null;
        }
        final Object value = Conversions.fromByteBuffer(type, bound);
        return switch (type.typeId()) {
            // Iceberg keeps timestamps as microseconds since the epoch.
            case TIMESTAMP -> Math.floorDiv((Long) value, 1000L);
            default -> null;
        };
    }

    private static DateTime toDateTime(Long epochMillis) {
        return epochMillis == null ? null : new DateTime(epochMillis, DateTimeZone.UTC);
    }

    /**
     * Assisted-injection factory that supplies the catalog the reader works on.
     */
    public interface Factory {
        DataLakeReader create(IcebergCatalog catalog);
    }
}
