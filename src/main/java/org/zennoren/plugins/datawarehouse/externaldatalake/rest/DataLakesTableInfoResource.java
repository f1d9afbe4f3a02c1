/*
 * Exposes an authenticated endpoint that lists the tables of one data lake. It asks
 * TrinoSchemaService for the tables under a fixed catalog and schema, and turns each table into a
 * TableInfo holding its display name and id. Failures of any kind reach the client as a not-found
 * response.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.datawarehouse.trino.schema.Table;
import org.zennoren.plugins.datawarehouse.trino.schema.TrinoSchemaService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "DataLakeTables", description = "Get information about Data Lake tables")
@Path("/data_lake_tables")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakesTableInfoResource extends RestResource implements PluginRestResource {

    private final TrinoSchemaService trinoSchemaService;

    @Inject
    public DataLakesTableInfoResource(TrinoSchemaService trinoSchemaService) {
        this.trinoSchemaService = trinoSchemaService;
    }

    @ApiOperation(value = "List available tables for a given Data Lake")
    @GET
    @Path("/list_tables/{data_lake_id}")
    public List<TableInfo> listTables(@ApiParam(name = "data_lake_id") @PathParam("data_lake_id") String dataLakeId) {

        try {
            //Catalog and schema are hardcoded to the AWS Security Lake ones
            List<Table> tables = trinoSchemaService.showTables(dataLakeId, "securitylake", "amazon_security_lake_glue_db_us_east_1");
            // The name comes from tableName() and the id from getTableId(); the result keeps the
            // order in which showTables returned the tables.
            return tables.stream().map(table -> new TableInfo(table.tableName(), table.getTableId())).toList();
        } catch (Exception ex) {
            // Catching Exception turns any failure from showTables or from the mapping into an
            // HTTP 404 whose message carries only the lake id, not the underlying cause.
            throw new NotFoundException("Could not find tables for data lake id : " + dataLakeId);
        }
    }
}
