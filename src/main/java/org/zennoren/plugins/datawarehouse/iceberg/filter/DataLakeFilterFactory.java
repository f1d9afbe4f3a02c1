package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * Creates the data lake filter of a time range and field filters.
 */
public final class DataLakeFilterFactory {
    private DataLakeFilterFactory() {
    }

    /**
     * @throws IllegalArgumentException for a filter on a field that is not filterable
     */
    public static DataLakeFilter create(Instant from,
                                        Instant to,
                                        IcebergFilter.InclusionType inclusionType,
                                        Set<RetrievalFilter> retrievalFilters,
                                        RetrievalFilter.Operator operator) {
        return new DataLakeFilter(from, to, inclusionType, retrievalFilters, operator);
    }
}
