/*
 * Reads the catalogs, schemas, tables and columns of a Trino data lake through JDBC
 * DatabaseMetaData rather than SQL statements. Each public method opens its own connection from
 * TrinoConnectionProvider and closes it together with its result set. Column lists pass through
 * columnsWithExpandedRowTypeFields, so row-typed columns come back as one entry per leaf field.
 * showTables calls showColumns for each table.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcMetadataTrinoSchemaService implements TrinoSchemaService {
    private static final Logger LOG = LoggerFactory.getLogger(JdbcMetadataTrinoSchemaService.class);

    private final TrinoConnectionProvider trinoConnectionProvider;

    private final RowColumnTypeParser rowColumnTypeParser;

    @Inject
    public JdbcMetadataTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider,
                                          RowColumnTypeParser rowColumnTypeParser) {
        this.trinoConnectionProvider = trinoConnectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public String[] showCatalogs(String dataLakeId) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();

            try (ResultSet resultSet = metaData.getCatalogs()) {
                List<String> catalogs = new ArrayList<>();

                while (resultSet.next()) {
                    catalogs.add(resultSet.getString("TABLE_CAT"));
                }

                return catalogs.toArray(new String[0]);
            }
        }
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();

            // A null schema pattern means no filtering, so every schema of the catalog is
            // returned. The catalog argument is a plain name, not a pattern, so it is not escaped.
            try (ResultSet resultSet = metaData.getSchemas(catalog, null)) {
                List<String> schemas = new ArrayList<>();

                while (resultSet.next()) {
                    schemas.add(resultSet.getString("TABLE_SCHEM"));
                }

                return schemas.toArray(new String[0]);
            }
        }
    }

    @Override
    public List<Table> showTables(String dataLakeId, String catalog, String schema) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();

            // getTables treats the schema as a pattern, so it is escaped and an underscore matches
            // only itself. Null table and type filters return every table in the schema.
            try (ResultSet resultSet = metaData.getTables(catalog,
                    escapePattern(schema, metaData.getSearchStringEscape()), null, null)) {
                List<Table> tables = new ArrayList<>();

                while (resultSet.next()) {
                    String tableName = resultSet.getString("TABLE_NAME");
                    // Each table costs a further connection in showColumns while this one stays
                    // open. Any SQLException there aborts the whole listing.
                    tables.add(new Table(catalog, schema, tableName, showColumns(dataLakeId, catalog, schema, tableName)));
                }

                return tables;
            }
        }
    }

    @Override
    public List<Column> showColumns(String dataLakeId, Table table) throws SQLException {
        return showColumns(dataLakeId, table.catalog(), table.schema(), table.tableName());
    }

    @Override
    public List<Column> showColumns(String dataLakeId,
                                    String catalog, String schema, String table) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();

            String escape = metaData.getSearchStringEscape();
            // JDBC treats both names as LIKE patterns; unescaped, a table named "a_b" would also
            // match "axb".
            try (ResultSet resultSet = metaData.getColumns(catalog, escapePattern(schema, escape),
                    escapePattern(table, escape), null)) {
                List<Column> columns = new ArrayList<>();

                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    String datatype = resultSet.getString("TYPE_NAME");
                    columns.add(new Column(columnName, datatype));
                }
                // Row-typed columns are replaced here by their leaf fields, so the list can be
                // longer than the table's column count.
                return columnsWithExpandedRowTypeFields(columns, rowColumnTypeParser);
            }
        }
    }

    /**
     * Escapes the JDBC wildcards _ and % with the driver's escape string, doubling the escape
     * itself first so the escapes inserted later are not doubled again. With escape "\" the name
     * "my_tbl%" becomes "my\_tbl\%". A null name, or a null or empty escape, returns the name
     * unchanged.
     */
    private static String escapePattern(String name, String escape) {
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape)
                .replace("_", escape + "_")
                .replace("%", escape + "%");
    }
}
