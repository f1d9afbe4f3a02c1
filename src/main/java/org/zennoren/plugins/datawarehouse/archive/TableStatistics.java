package org.zennoren.plugins.datawarehouse.archive;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Figures of an Iceberg table's current snapshot: its record count and the time range of its
 * messages. The timestamps are null when the table's files carry no bounds for the timestamp
 * column.
 */
public record TableStatistics(long recordCount,
                              @Nullable DateTime minTimestamp,
                              @Nullable DateTime maxTimestamp) {
}
