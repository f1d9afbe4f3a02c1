package org.zennoren.plugins.datawarehouse.iceberg.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.zennoren.plugins.views.search.SearchType;

/**
 * The search type listing rows of the data lake's Iceberg tables. Running it comes with the Iceberg
 * data path, which is not in this build.
 */
@JsonTypeName(IcebergRowsList.NAME)
public record IcebergRowsList(@JsonProperty("id") String id) implements SearchType {
    public static final String NAME = "iceberg-rows";
}
