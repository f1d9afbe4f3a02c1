/*
 * Serves authenticated JSON endpoints under /data_lakes that merge what every injected
 * DataLakeInfoProvider reports. The active and all listings walk the provider set and append each
 * provider's entries in turn, so result order follows the set's iteration order and entries from
 * different providers are not deduplicated. The filterable-fields lookup instead asks providers
 * one at a time and stops at the first non-empty answer. The only state is the provider set, fixed
 * at construction.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfo;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "DataLakes", description = "Get information about Data Lakes, both internal and external ones")
@Path("/data_lakes")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakesInfoResource extends RestResource implements PluginRestResource {

    /**
     * With an empty set, all three endpoints return empty lists.
     */
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;

    @Inject
    public DataLakesInfoResource(Set<DataLakeInfoProvider> dataLakeInfoProviders) {
        this.dataLakeInfoProviders = dataLakeInfoProviders;
    }


    @ApiOperation(value = "Get information about active Data Lakes")
    @GET
    @Path("/active")
    public List<DataLakeInfo> getActive() {
        final List<DataLakeInfo> dataLakes = new ArrayList<>();
        for (DataLakeInfoProvider provider : dataLakeInfoProviders) {
            // Filtering happens here, after each provider hands back its full list, so inactive
            // lakes are dropped by this resource rather than by the provider.
            provider.getDataLakesInfo().stream()
                    .filter(DataLakeInfo::active)
                    .forEach(dataLakes::add);
        }
        return dataLakes;
    }

    @ApiOperation(value = "Get information about all Data Lakes")
    @GET
    @Path("/all")
    public List<DataLakeInfo> getAll() {
        final List<DataLakeInfo> dataLakes = new ArrayList<>();
        for (DataLakeInfoProvider provider : dataLakeInfoProviders) {
            // Appends entries unfiltered, inactive lakes included; providers reporting two and
            // three lakes yield five entries, grouped by provider.
            dataLakes.addAll(provider.getDataLakesInfo());
        }
        return dataLakes;
    }


    @ApiOperation(value = "Get information about filterable fields for a given Data Lake")
    @GET
    @Path("/filterable_fields/{data_lake_id}")
    public List<FilterTypeInfo> getFilterableFields(@ApiParam(name = "data_lake_id") @PathParam("data_lake_id") String dataLakeId,
                                                    @ApiParam(name = "table_id") @QueryParam("table_id") @DefaultValue("") String tableId) {

        // A provider that does not own the lake id is expected to answer with an empty list, which
        // lets the loop move on; when table_id is omitted, providers receive an empty string
        // rather than null.
        for (DataLakeInfoProvider provider : dataLakeInfoProviders) {
            List<FilterTypeInfo> filterableFields = provider.getFilterableFields(dataLakeId, tableId);
            if(!filterableFields.isEmpty()) {
                return filterableFields;
            }
        }

        // Reached when no provider recognised the lake or the set is empty; the client gets an
        // empty JSON array, not an error.
        return List.of();
    }
}
