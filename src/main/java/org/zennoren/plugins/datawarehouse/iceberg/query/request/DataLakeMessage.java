package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * One archived message named by its id and its timestamp.
 */
public record DataLakeMessage(@JsonProperty("id") String id,
                              @JsonProperty("timestamp") DateTime timestamp) {
}
