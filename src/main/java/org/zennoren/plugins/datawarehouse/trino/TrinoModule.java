/*
 * Registers the Trino-backed external data lake services with Guice, but only when the constructor
 * flag is true; otherwise configure binds nothing. It binds the query service, the JDBC metadata
 * schema service and the jOOQ type mapper. It also adds a Trino entry to the set of data lake info
 * providers and exposes the table info REST resource.
 */
package org.zennoren.plugins.datawarehouse.trino;

import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.externaldatalake.rest.DataLakesTableInfoResource;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.trino.config.TrinoDataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.zennoren.plugins.datawarehouse.trino.schema.JdbcMetadataTrinoSchemaService;
import org.zennoren.plugins.datawarehouse.trino.schema.JooqSqlTypeMapper;
import org.zennoren.plugins.datawarehouse.trino.schema.RowColumnTypeParser;
import org.zennoren.plugins.datawarehouse.trino.schema.SQLTypeMapper;
import org.zennoren.plugins.datawarehouse.trino.schema.TrinoSchemaService;
import org.zennoren.plugins.datawarehouse.trino.sql.TrinoSQLBuilder;
import org.graylog2.plugin.VersionAwareModule;

public class TrinoModule extends VersionAwareModule {

    /**
     * Only read in configure, so it decides when the injector is built whether any of the bindings
     * below exist.
     */
    private final boolean externalDataLakeSearchEnabled;

    public TrinoModule(boolean externalDataLakeSearchEnabled) {
        this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
    }

    @Override
    protected void configure() {
        if (externalDataLakeSearchEnabled) {
            // Do not print jooq Logo to SystemErr stream
            System.setProperty("org.jooq.no-logo", "true");

            bind(RowColumnTypeParser.class);

            bind(TrinoSQLBuilder.class);

            bind(TrinoConnectionProvider.class);
            bind(TrinoQueryService.class).to(SimpleExternalTrinoService.class);
            // The named query service is an eager singleton, so Guice builds it when the injector
            // is created rather than on first use. The other bindings here have no scope.
            bind(DataLakeQueryService.class)
                    .annotatedWith(Names.named("external_data_lake_query_service"))
                    .to(ExternalDataLakeQueryService.class).asEagerSingleton();

            bind(TrinoSchemaService.class).to(JdbcMetadataTrinoSchemaService.class);

            bind(SQLTypeMapper.class).to(JooqSqlTypeMapper.class);

            // A Multibinder set can receive entries from other modules too, so this adds the Trino
            // provider alongside any others instead of replacing them.
            Multibinder<DataLakeInfoProvider> dataLakeInfoProvidersBinder = Multibinder.newSetBinder(binder(), DataLakeInfoProvider.class);
            dataLakeInfoProvidersBinder.addBinding().to(TrinoDataLakeInfoProvider.class);

            addRestResource(DataLakesTableInfoResource.class);
        }
    }
}
