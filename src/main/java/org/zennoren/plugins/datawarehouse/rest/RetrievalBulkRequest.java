/*
 * Holds a retrieval request as read from JSON, normalized in the compact constructor so that three
 * of its four components are never null.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;

/**
 * Retrieves archived messages of the listed streams, optionally narrowed by field filters.
 */
public record RetrievalBulkRequest(@JsonProperty("stream_ids") Set<String> streamIds,
                                   @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                                   @JsonProperty("field_filters") Optional<Set<RetrievalFilter>> retrievalFieldFilters,
                                   @JsonProperty("operator") Optional<RetrievalFilter.Operator> operator) {
    /**
     * A missing stream_ids becomes an empty set, and missing filters or operator become empty
     * Optionals, so callers need no null checks. Set.copyOf also makes the id set immutable.
     * inclusionType gets no default.
     */
    public RetrievalBulkRequest {
        streamIds = streamIds == null ? Set.of() : Set.copyOf(streamIds);
        retrievalFieldFilters = retrievalFieldFilters == null ? Optional.empty() : retrievalFieldFilters;
        operator = operator == null ? Optional.empty() : operator;
    }
}
