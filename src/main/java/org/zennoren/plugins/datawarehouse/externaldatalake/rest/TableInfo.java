/*
 * One entry of the list_tables response, serialized with JSON keys name and id.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record TableInfo(@JsonProperty("name") String tableName,
                        @JsonProperty("id") String tableId) {
}
