package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/**
 * A page of rows from one stream's data lake table: the time range and field filters that select the
 * rows, the fields to return, and the page's size and cursor.
 *
 * @param inclusionType         which ends of the time range are included
 * @param retrievalFieldFilters filters on field values, combined by {@code operator}
 * @param timeout               seconds the query may take, or null for the configured preview timeout
 * @param searchAfter           cursor after the previous page, or null for the first page
 */
public record DataLakeQueryRequest(@JsonProperty("stream_id") String streamId,
                                   @JsonProperty("timerange") TimeRange timerange,
                                   @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                                   @JsonProperty("field_filters") Set<RetrievalFilter> retrievalFieldFilters,
                                   @JsonProperty("operator") RetrievalFilter.Operator operator,
                                   @JsonProperty("fields") List<String> fields,
                                   @JsonProperty("limit") int limit,
                                   @Nullable @JsonProperty("timeout") Long timeout,
                                   @Nullable @JsonProperty("search_after") SearchAfter searchAfter) {
}
