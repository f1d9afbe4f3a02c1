/*
 * A table and its columns; getTableId gives catalog.schema.table, the form getFilterableFields
 * splits back into three parts.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import java.util.List;

public record Table(String catalog, String schema, String tableName, List<Column> columns) {
    public String getTableId() {
        return catalog + "." + schema + "." + tableName;
    }
}
