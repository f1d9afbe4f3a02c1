package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cursor of a paged data lake query: the timestamp and id of the last row of the previous page, in the
 * values of the table's timestamp and id columns. Rows strictly after this pair make the next page.
 */
public record SearchAfter(@JsonProperty("timestamp") long timestamp,
                          @JsonProperty("id") String id) {
}
