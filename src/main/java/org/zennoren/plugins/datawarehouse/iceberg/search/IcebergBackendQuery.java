package org.zennoren.plugins.datawarehouse.iceberg.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.engine.BackendQuery;

/**
 * The query string of a search on the data lake's Iceberg tables.
 */
public record IcebergBackendQuery(@Nullable @JsonProperty("type") String type,
                                  @JsonProperty("query_string") String queryString) implements BackendQuery {
}
