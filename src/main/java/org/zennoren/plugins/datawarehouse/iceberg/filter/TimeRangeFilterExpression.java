package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;

import org.apache.iceberg.expressions.Expression;

/**
 * A time range over the message timestamps of a table, each bound included or not. Its Iceberg
 * expression follows the table schema of the Iceberg data path, which is not in this build.
 */
public record TimeRangeFilterExpression(Instant from, Instant to, boolean fromInclusive, boolean toInclusive)
        implements IcebergFilter {

    public static TimeRangeFilterExpression of(Instant from, Instant to, boolean fromInclusive, boolean toInclusive) {
        return new TimeRangeFilterExpression(from, to, fromInclusive, toInclusive);
    }

    @Override
    public Expression toExpression() {
        throw new UnsupportedOperationException("Iceberg time range expressions are not in this build");
    }
}
