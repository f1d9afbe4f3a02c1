package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.Map;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Types;
import org.joda.time.DateTime;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * Orders for a data lake scan: data files are read by the earliest message timestamp they hold
 * (files without that bound first), and the rows of a page go by timestamp, then id, both ascending,
 * the order that the search-after cursor continues.
 */
@Singleton
public class FileScanTaskUtils {
    private static final Comparator<FileScanTask> FILE_SCAN_TASK_COMPARATOR =
            Comparator.comparing(FileScanTaskUtils::lowestTimestamp, Comparator.nullsFirst(Comparator.naturalOrder()));

    private static final Comparator<DataLakeRow> ROW_COMPARATOR =
            Comparator.comparing((DataLakeRow row) -> timestampMillis(row), Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(row -> id(row), Comparator.nullsFirst(Comparator.naturalOrder()));

    @Inject
    public FileScanTaskUtils() {
    }

    /**
     * Tasks whose files start at the same timestamp compare equal.
     */
    public Comparator<FileScanTask> getFileScanTaskComparator() {
        return FILE_SCAN_TASK_COMPARATOR;
    }

    public Comparator<DataLakeRow> getRowComparator() {
        return ROW_COMPARATOR;
    }

    /**
     * Whether every row of the task's data file has a later timestamp than the row; false without a bound.
     */
    public boolean startsAfter(final FileScanTask task, final DataLakeRow row) {
        final Long lowest = lowestTimestamp(task), millis = timestampMillis(row);
        return lowest != null && millis != null && Math.floorDiv(lowest, 1000) > millis;
    }

    /**
     * The lower bound that the task's data file keeps for the timestamp column, in the column's
     * values (microseconds since the epoch), or null without one.
     */
    static Long lowestTimestamp(final FileScanTask task) {
        final Types.NestedField field = task.schema().findField(IcebergTableProvider.TIMESTAMP);
        final Map<Integer, ByteBuffer> lowerBounds = task.file().lowerBounds();
        if (field == null || lowerBounds == null || lowerBounds.get(field.fieldId()) == null) {
            return null;
        }
        final Object bound = Conversions.fromByteBuffer(field.type(), lowerBounds.get(field.fieldId()));
        return bound instanceof Long micros ? micros : null;
    }

    private static Long timestampMillis(final DataLakeRow row) {
        final Object timestamp = row.dataWarehouseMessage().get(IcebergTableProvider.TIMESTAMP);
        if (timestamp instanceof DateTime dateTime) {
            return dateTime.getMillis();
        }
        if (timestamp instanceof String text) {
            return DateTime.parse(text).getMillis();
        }
        return timestamp instanceof Number number ? number.longValue() : null;
    }

    private static String id(final DataLakeRow row) {
        final Object id = row.dataWarehouseMessage().get(IcebergTableProvider.ID);
        return id == null ? null : id.toString();
    }
}
