/*
 * Exposes REST endpoints under /overrides to list the CSV file data adapters that can be
 * overridden and to read or replace the override values of one adapter. Each endpoint passes
 * straight to CSVFileDataAdapterOverrideService and wraps any exception in a 500 error with a
 * fixed message, keeping the cause.
 */
package org.zennoren.plugins.illuminate.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.CSVFileDataAdapterOverrideService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "Illuminate/CSVOverrides", description = "CSV Overrides")
@Path("/overrides")
@RequiresAuthentication
@Produces({ "application/json" })
@Consumes({ "application/json" })
public class CSVFileDataAdapterOverrideResource extends RestResource implements PluginRestResource {
    private final CSVFileDataAdapterOverrideService overrideService;

    @Inject
    public CSVFileDataAdapterOverrideResource(CSVFileDataAdapterOverrideService overrideService) {
        this.overrideService = overrideService;
    }

    // Returns the service's set of installed adapters; any failure, checked or not, becomes a 500.
    @GET
    @ApiOperation("List all Illuminate CSV File Data Adapters that can be overridden")
    @RequiresPermissions("illuminate_bundle_management:read")
    public Set<DataAdapterDto> listDataAdapters() {
        try {
            return this.overrideService.getInstalledDataAdapters();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving data adapters", e);
        }
    }

    // Stores the override values from the request body for the adapter named in the path.
    @POST
    @Path("/{dataAdapterId}")
    @ApiOperation("Provide override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(code = 500, message = "Unable to overwrite data adapter values")
    })
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "data_adapter_overrides:data_adapter:override")
    public void setOverridesForDataAdapter(@ApiParam(name = "dataAdapterId", required = true) @PathParam("dataAdapterId") String dataAdapterId,
                                           @ApiParam(name = "overrides", required = true) CSVFileDataAdapterOverrides request) {
        try {
            // Only the overrides field of the body reaches the service; a missing body throws
            // NullPointerException here, which the broad catch also turns into a 500.
            this.overrideService.setOverridesForDataAdapter(dataAdapterId, request.overrides());
        } catch (Exception e) {
            throw new InternalServerErrorException("Unable to overwrite data adapter values", e);
        }
    }

    @GET
    @Path("/{dataAdapterId}")
    @ApiOperation("Get override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(code = 500, message = "Error retrieving overrides")
    })
    @RequiresPermissions("illuminate_bundle_management:read")
    public CSVFileDataAdapterOverrides getOverridesForAdapter(@ApiParam(name = "dataAdapterId", required = true) @PathParam("dataAdapterId") String dataAdapterId) {
        // The service's override values are wrapped in the same CSVFileDataAdapterOverrides shape
        // that setOverridesForDataAdapter accepts.
        try {
            return CSVFileDataAdapterOverrides
                    .builder()
                    .overrides(this.overrideService.getOverridesForAdapter(dataAdapterId))
                    .build();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving overrides", e);
        }
    }
}
