/*
 * Exposes the hub operations as authenticated REST endpoints under /bundles/hub, each delegating
 * to IlluminateHubService and gated by Shiro permissions. Download and release-notes requests turn
 * the service's bundle exceptions into 403 Forbidden, while fetching the latest bundle turns any
 * exception into a 500. The two write endpoints are recorded as audit events.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "Illuminate/Hub", description = "List and download bundles from the Illuminate Hub service")
@Path("/bundles/hub")
@RequiresAuthentication
@Produces("application/json")
@Consumes("application/json")
public class IlluminateHubResource extends RestResource implements PluginRestResource {

    private final IlluminateHubService hubService;

    @Inject
    public IlluminateHubResource(IlluminateHubService hubService) {
        this.hubService = hubService;
    }

    @GET
    @Path("/latest")
    @ApiOperation(value = "Get the latest bundle version and check if it is currently installed.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public HubLatestVersionResponse getLatestVersion() {
        return hubService.getLatestVersion();
    }

    @GET
    @Timed
    @ApiOperation(value = "List all available Illuminate versions on Illuminate Hub.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public HubListResponse listBundles() {
        return hubService.listBundles();
    }

    @POST
    @Timed
    @Path("/{version}")
    @Consumes("*/*")
    @ApiOperation(value = "Download a bundle from Illuminate Hub and install it.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    public Response download(@ApiParam(name = "version", required = true) @PathParam("version") String version) {
        // Only the two bundle exceptions become 403 with the service's message; any other
        // exception passes through unchanged.
        try {
            hubService.downloadInstall(version);
            return Response.ok().build();
        } catch (BundleOperationException | BundleEnabledException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @Path("/release_notes/{version}")
    @ApiOperation(value = "Retrieve release notes for a specific Illuminate version.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public HubReleaseNotes getReleaseNotes(@ApiParam(name = "version", required = true) @PathParam("version") String version) {
        // Only BundleOperationException is mapped to 403 here; other failures from the service
        // propagate as they are.
        try {
            return hubService.getReleaseNotes(version);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * RequiresPermissions combines its list with logical AND by default, so the caller needs both
     * the upload and the install permission.
     */
    @PUT
    @Timed
    @Consumes("*/*")
    @Path("/fetch_latest")
    @ApiOperation(value = "Fetch and cache the latest Illuminate bundle.")
    @RequiresPermissions({"illuminate_bundle_management:upload", "illuminate_bundle_management:install"})
    @AuditEvent(type = "illuminate_bundle_management:bundle:download")
    public Response retrieveLatest() {
        // Every exception, checked or not, becomes a 500 response carrying the original message
        // and cause.
        try {
            hubService.retrievePersistLatest();
            return Response.ok().build();

        } catch (Exception e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }
}
