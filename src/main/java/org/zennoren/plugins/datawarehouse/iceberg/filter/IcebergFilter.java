package org.zennoren.plugins.datawarehouse.iceberg.filter;

import org.apache.iceberg.expressions.Expression;

/**
 * A filter that an Iceberg table scan applies as an expression.
 */
public interface IcebergFilter {
    Expression toExpression();

    /**
     * Which bounds of a time range belong to it: both, only the lower (FROM), only the upper (TO)
     * or neither.
     */
    enum InclusionType {
        BOTH,
        FROM,
        TO,
        NONE
    }
}
