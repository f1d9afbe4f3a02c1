package org.zennoren.plugins.datawarehouse.iceberg.filter;

import org.apache.iceberg.data.Record;

/**
 * A filter that a table scan cannot push down to Iceberg and applies to each record it read.
 */
public interface InMemoryFilter {
    /**
     * @return whether the record passes the filter
     */
    boolean filter(Record record);
}
