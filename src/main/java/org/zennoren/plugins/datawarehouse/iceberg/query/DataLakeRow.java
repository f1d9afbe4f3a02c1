package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One row read from a data lake table, as the message's field names and values.
 */
public record DataLakeRow(@JsonProperty("data_warehouse_message") Map<String, Object> dataWarehouseMessage) {
}
