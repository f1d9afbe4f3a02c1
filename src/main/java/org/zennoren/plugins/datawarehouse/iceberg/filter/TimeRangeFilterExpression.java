package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;

import javax.annotation.Nullable;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

/**
 * A time range over the message timestamps of a table, each bound included or not. A missing bound
 * leaves that side of the range open.
 */
public record TimeRangeFilterExpression(@Nullable Instant from, @Nullable Instant to, boolean fromInclusive, boolean toInclusive)
        implements IcebergFilter {
    /**
     * The message timestamp column of the data lake tables.
     */
    public static final String TIMESTAMP_COLUMN = "timestamp";

    public static TimeRangeFilterExpression of(Instant from, Instant to, boolean fromInclusive, boolean toInclusive) {
        return new TimeRangeFilterExpression(from, to, fromInclusive, toInclusive);
    }

    /**
     * The range with the bounds the inclusion type includes: BOTH, only FROM, only TO or NONE.
     */
    public static TimeRangeFilterExpression of(Instant from, Instant to, InclusionType inclusionType) {
        return switch (inclusionType) {
            case BOTH -> of(from, to, true, true);
            case FROM -> of(from, to, true, false);
            case TO -> of(from, to, false, true);
            case NONE -> of(from, to, false, false);
        };
    }

    /**
     * The timestamp column is an Iceberg timestamp, so the bounds are given in microseconds since
     * the epoch.
     */
    @Override
    public Expression toExpression() {
        final Expression lower = from == null ? Expressions.alwaysTrue()
                : fromInclusive ? Expressions.greaterThanOrEqual(TIMESTAMP_COLUMN, toMicros(from))
                : Expressions.greaterThan(TIMESTAMP_COLUMN, toMicros(from));
        final Expression upper = to == null ? Expressions.alwaysTrue()
                : toInclusive ? Expressions.lessThanOrEqual(TIMESTAMP_COLUMN, toMicros(to))
                : Expressions.lessThan(TIMESTAMP_COLUMN, toMicros(to));
        return Expressions.and(lower, upper);
    }

    static long toMicros(Instant instant) {
        return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000L), instant.getNano() / 1_000L);
    }
}
