package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * What a retrieval or query of data lake data selects: a time range with its bound inclusion and
 * field filters joined by an operator. Field filters on table columns narrow the Iceberg scan;
 * filters on fields marked {@link FilterTypeInfo#inMemory()} (the multi-valued list columns) are
 * checked on each record read.
 * <p>
 * With OR and at least one in-memory filter, a record matching only an in-memory filter would be
 * dropped by a scan narrowed to the column filters, so then the scan takes only the time range
 * and every field filter is checked in memory.
 */
public record DataLakeFilter(@JsonProperty("from") Instant from,
                             @JsonProperty("to") Instant to,
                             @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                             @JsonProperty("retrieval_filters") Set<RetrievalFilter> retrievalFilters,
                             @JsonProperty("operator") RetrievalFilter.Operator operator) {

    /**
     * Missing filters mean none, a missing inclusion type BOTH and a missing operator AND.
     *
     * @throws IllegalArgumentException for a filter on a field that is not filterable
     */
    public DataLakeFilter {
        retrievalFilters = retrievalFilters == null ? Set.of() : Set.copyOf(retrievalFilters);
        inclusionType = inclusionType == null ? IcebergFilter.InclusionType.BOTH : inclusionType;
        operator = operator == null ? RetrievalFilter.Operator.AND : operator;
        for (RetrievalFilter filter : retrievalFilters) {
            typeInfo(filter);
        }
    }

    /**
     * The part of the filter that the Iceberg scan applies: the time range and, joined by the
     * operator, the field filters on columns.
     */
    public IcebergFilter icebergFilter() {
        final TimeRangeFilterExpression timeRange = TimeRangeFilterExpression.of(from, to, inclusionType);
        if (allInMemory()) {
            return new ScanFilter(timeRange, Expressions.alwaysTrue());
        }
        final List<Expression> columnFilters = retrievalFilters.stream()
                .filter(filter -> !typeInfo(filter).inMemory())
                .map(filter -> (Expression) Expressions.equal(filter.fieldName(), filter.value()))
                .toList();
        return new ScanFilter(timeRange, join(columnFilters));
    }

    /**
     * The field filters applied to each record read, to be joined by the {@link #operator()}.
     * Without field filters there are none.
     */
    public Set<InMemoryFilter> inMemoryFilters() {
        final boolean all = allInMemory();
        return retrievalFilters.stream()
                .filter(filter -> all || typeInfo(filter).inMemory())
                .map(filter -> new InMemoryFilter.FieldValueFilter(filter.fieldName(), filter.value()))
                .collect(Collectors.toUnmodifiableSet());
    }

    private boolean allInMemory() {
        return operator == RetrievalFilter.Operator.OR && retrievalFilters.stream().anyMatch(filter -> typeInfo(filter).inMemory());
    }

    private Expression join(List<Expression> expressions) {
        if (expressions.isEmpty()) {
            return Expressions.alwaysTrue();
        }
        Expression joined = expressions.get(0);
        for (Expression expression : expressions.subList(1, expressions.size())) {
            joined = operator == RetrievalFilter.Operator.OR ? Expressions.or(joined, expression) : Expressions.and(joined, expression);
        }
        return joined;
    }

    private static FilterTypeInfo typeInfo(RetrievalFilter filter) {
        final FilterTypeInfo info = filter.fieldName() == null ? null : FilterTypeInfo.ALL_FILTERS.get(filter.fieldName());
        if (info == null) {
            throw new IllegalArgumentException("Field <" + filter.fieldName() + "> cannot be filtered on");
        }
        return info;
    }

    /**
     * The time range and the field filters on columns, both to hold.
     */
    private record ScanFilter(TimeRangeFilterExpression timeRange, Expression fieldFilters) implements IcebergFilter {
        @Override
        public Expression toExpression() {
            return Expressions.and(timeRange.toExpression(), fieldFilters);
        }
    }
}
