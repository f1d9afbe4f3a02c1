/*
 * Reads the same schema information as the JDBC metadata service, but by running SHOW statements
 * through jOOQ and reading named result columns. Names are concatenated into the statement text,
 * so every catalog, schema and table name is first checked against a word-character pattern, and
 * any other name is rejected with SQLException. Each method opens and closes its own connection,
 * and column lists get row fields expanded. The class is marked deprecated, and TrinoModule binds
 * the JDBC metadata service instead.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SqlTrinoSchemaService implements TrinoSchemaService {
    private static final Logger LOG = LoggerFactory.getLogger(SqlTrinoSchemaService.class);
    /**
     * \w+ accepts one or more ASCII letters, digits or underscores, so "my_schema1" passes while
     * "my-schema", "a.b" and an empty string fail.
     */
    private final Pattern identifierPattern = Pattern.compile("\\w+");

    private final TrinoConnectionProvider trinoConnectionProvider;
    private final RowColumnTypeParser rowColumnTypeParser;

    @Inject
    public SqlTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider,
                                 RowColumnTypeParser rowColumnTypeParser) {
        this.trinoConnectionProvider = trinoConnectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public String[] showCatalogs(String dataLakeId) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // SHOW CATALOGS takes no input, so nothing is validated; the names are read from the
            // result column "Catalog".
            return create.fetch("SHOW CATALOGS").intoArray("Catalog", String.class);
        }
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SQLException {
        validateIdentifier(catalog);

        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            return create.fetch("SHOW SCHEMAS FROM " + catalog).intoArray("Schema", String.class);
        }
    }

    @Override
    public List<Table> showTables(String dataLakeId,
                                  String catalog, String schema) throws SQLException {
        validateIdentifier(catalog);
        validateIdentifier(schema);

        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            String[] tables = create.fetch("SHOW TABLES FROM " + catalog + "." + schema).intoArray("Table", String.class);

            // A failure reading one table's columns is logged, and that table is kept with an
            // empty column list, so the listing still completes. Each table opens a further
            // connection while the outer one stays open.
            return Arrays.stream(tables)
                    .map(tableName -> {
                        try {
                            return new Table(catalog, schema, tableName, showColumns(dataLakeId, catalog, schema, tableName));
                        } catch (SQLException ex) {
                            LOG.error("Failed to fetch columns for table : " + tableName, ex);
                            return new Table(catalog, schema, tableName, List.of());
                        }
                    }).collect(Collectors.toList());
        }
    }

    @Override
    public List<Column> showColumns(String dataLakeId, Table table) throws SQLException {
        validateIdentifier(table.catalog());
        validateIdentifier(table.schema());
        validateIdentifier(table.tableName());

        return showColumns(dataLakeId, table.catalog(), table.schema(), table.tableName());
    }

    @Override
    public List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SQLException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        validateIdentifier(table);

        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The result columns "Column" and "Type" hold each column's name and its Trino type
            // text.
            Result<org.jooq.Record> rows = create.fetch("SHOW COLUMNS FROM " + catalog + "." + schema + "." + table);

            List<Column> columns = rows.stream()
                    .map(r -> new Column(r.getValue("Column", String.class), r.getValue("Type", String.class)))
                    .collect(Collectors.toList());

            return columnsWithExpandedRowTypeFields(columns, rowColumnTypeParser);
        }
    }

    /**
     * A null identifier makes Pattern.matcher throw NullPointerException rather than SQLException.
     */
    private void validateIdentifier(String identifier) throws SQLException {
        Matcher matcher = identifierPattern.matcher(identifier);
        if (!matcher.matches()) {
            throw new SQLException("Invalid identifier : " + identifier);
        }
    }
}
