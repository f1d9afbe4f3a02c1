package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.apache.iceberg.data.Record;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * A filter that a table scan cannot push down to Iceberg and applies to each record it read.
 */
public interface InMemoryFilter {
    /**
     * @return whether the record passes the filter
     */
    boolean filter(Record record);

    /**
     * Whether the record passes the filters joined by the operator: with OR at least one, otherwise
     * (AND) all of them. Without filters every record passes.
     */
    static boolean matches(Record record, Set<InMemoryFilter> filters, RetrievalFilter.Operator operator) {
        if (filters.isEmpty()) {
            return true;
        }
        return operator == RetrievalFilter.Operator.OR
                ? filters.stream().anyMatch(f -> f.filter(record))
                : filters.stream().allMatch(f -> f.filter(record));
    }

    /**
     * Records whose field holds the value; a multi-valued field (a list) holds it when any of its
     * values is equal. A record without the field does not pass.
     */
    record FieldValueFilter(String fieldName, String value) implements InMemoryFilter {
        @Override
        public boolean filter(Record record) {
            if (record.struct().field(fieldName) == null) {
                return false;
            }
            final Object fieldValue = record.getField(fieldName);
            if (fieldValue instanceof Collection<?> values) {
                return values.stream().anyMatch(v -> v != null && Objects.equals(v.toString(), value));
            }
            return fieldValue != null && Objects.equals(fieldValue.toString(), value);
        }
    }
}
