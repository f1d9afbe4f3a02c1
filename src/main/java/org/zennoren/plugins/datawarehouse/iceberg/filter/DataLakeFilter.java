package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * What a retrieval or query of data lake data selects: a time range with its bound inclusion and
 * field filters joined by an operator. Splitting it into an Iceberg expression and in-memory
 * filters follows the table schema of the Iceberg data path, which is not in this build.
 */
public record DataLakeFilter(@JsonProperty("from") Instant from,
                             @JsonProperty("to") Instant to,
                             @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                             @JsonProperty("retrieval_filters") Set<RetrievalFilter> retrievalFilters,
                             @JsonProperty("operator") RetrievalFilter.Operator operator) {

    public DataLakeFilter {
        retrievalFilters = Set.copyOf(retrievalFilters);
    }

    /**
     * The part of the filter that the Iceberg scan applies.
     */
    public IcebergFilter icebergFilter() {
        throw new UnsupportedOperationException("Iceberg filter expressions are not in this build");
    }

    /**
     * The field filters applied to each record read. Without field filters there are none.
     */
    public Set<InMemoryFilter> inMemoryFilters() {
        if (retrievalFilters.isEmpty()) {
            return Set.of();
        }
        throw new UnsupportedOperationException("In-memory data lake filters are not in this build");
    }
}
