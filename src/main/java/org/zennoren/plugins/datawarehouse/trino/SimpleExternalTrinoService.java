/*
 * Runs caller-supplied SQL against the Trino data lake named by an id and returns each row as a
 * map. Every call takes a fresh connection from TrinoConnectionProvider and closes it when the
 * method exits.
 */
package org.zennoren.plugins.datawarehouse.trino;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

class SimpleExternalTrinoService implements TrinoQueryService {

    private final TrinoConnectionProvider trinoConnectionProvider;

    @Inject
    public SimpleExternalTrinoService(TrinoConnectionProvider trinoConnectionProvider) {
        this.trinoConnectionProvider = trinoConnectionProvider;
    }

    @Override
    public List<Map<String, Object>> query(String dataLakeId, String sql) throws SQLException {
        // An unknown data lake id fails here with SQLException before any SQL runs.
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            return create.fetch(sql).intoMaps();
        }
    }
}
