/*
 * Read-only view of a Trino data lake's catalogs, schemas, tables and columns, addressed by data
 * lake id. Both implementations share the row-field expansion below.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import java.sql.SQLException;
import java.util.List;

public interface TrinoSchemaService {
    String[] showCatalogs(String dataLakeId) throws SQLException;

    String[] showSchemas(String dataLakeId, String catalog) throws SQLException;

    List<Table> showTables(String dataLakeId, String catalog, String schema) throws SQLException;

    List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SQLException;

    List<Column> showColumns(String dataLakeId, Table table) throws SQLException;

    /**
     * Non-row columns pass through as they are, and each row column is replaced by its leaf
     * fields, so ("x", "row(a int)") becomes ("x.a", "int"). The result is an unmodifiable list.
     */
    default List<Column> columnsWithExpandedRowTypeFields(List<Column> originalColumns,
                                                                 RowColumnTypeParser rowColumnTypeParser) {
        return originalColumns.stream()
                .flatMap((Column column) -> rowColumnTypeParser.parse(column.column(), column.type()).stream())
                .toList();
    }
}
