/*
 * Exposes bundle management over REST: uploading and deleting bundle versions, listing and
 * filtering their packs, enabling or disabling packs and whole bundles, rolling back to the
 * previous bundle, restarting processing and reporting status. Almost every endpoint delegates
 * straight to BundleManagementService and maps its checked exceptions onto HTTP errors, mostly 403
 * for BundleOperationException and 404 for IllegalArgumentException. Endpoints that change
 * installed packs or bundles first pull the caller's authentication token from the request headers
 * and pass it, often with the current user, to the service. Every read endpoint requires the read
 * permission, and every change requires upload, enable or install permission.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleNotFoundException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.status.IlluminateStatus;
import org.zennoren.plugins.illuminate.status.IlluminateStatusService;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.ProxiedResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Class-level JSON produce/consume settings apply to every endpoint unless a method declares its
 * own, as upload and enableBundle do.
 */
@Api(value = "Illuminate", description = "Illuminate")
@Path("/bundles")
@RequiresAuthentication
@Produces({ "application/json" })
@Consumes({ "application/json" })
public class BundleManagementResource extends RestResource implements PluginRestResource {
    // Serves nearly every endpoint; the other two services each back exactly one endpoint.
    private final BundleManagementService bundleManagementService;
    // Used only by restartProcessing.
    private final ProcessingConfigurationManager configurationManager;
    // Used only by getStatus.
    private final IlluminateStatusService illuminateStatusService;

    @Inject
    public BundleManagementResource(BundleManagementService bundleManagementService,
                                    ProcessingConfigurationManager configurationManager,
                                    IlluminateStatusService illuminateStatusService) {
        this.bundleManagementService = bundleManagementService;
        this.configurationManager = configurationManager;
        this.illuminateStatusService = illuminateStatusService;
    }

    // Takes a multipart form whose "file" part supplies both the stream and its file name, and
    // responds with the uploaded bundle's version as plain text.
    @POST
    @Timed
    @ApiOperation("Upload Illuminate bundle")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/upload")
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:upload")
    public String upload(@FormDataParam("file") InputStream fileInputStream,
                             @FormDataParam("file") FormDataContentDisposition fileDetails) {

        try {
            // Only the version of the service's upload result is kept; the rest of the returned
            // record is dropped.
            String uploadedVersion = bundleManagementService.upload(fileDetails.getFileName(), fileInputStream).version();
            // The cache is cleared before the new version is recorded, so no bundle from an
            // earlier version stays cached under the new version.
            bundleManagementService.clearCachedBundle();
            bundleManagementService.setCachedVersion(uploadedVersion);
            return uploadedVersion;
        } catch (BundleOperationException e) {
            // Any upload failure from the service becomes 403 with the service's message.
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @DELETE
    @Timed
    @ApiOperation(value = "Delete a disabled Illuminate bundle")
    @Path("/{version}")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Enabled bundles cannot be deleted"),
            @ApiResponse(code = 403, message = "Illuminate bundle management from the UI is disabled while in Development Mode"),
            @ApiResponse(code = 404, message = "The specified bundle version does not exist")
    })
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:delete")
    public void delete(@ApiParam(name = "version", required = true) @PathParam("version") String version) {
        // Each service exception gets its own status, matching the ApiResponses above: a missing
        // version gives 404, an enabled bundle gives 400, and any other BundleOperationException
        // gives 403.
        try {
            bundleManagementService.delete(version);
        } catch (BundleNotFoundException e) {
            throw new NotFoundException(e);
        } catch (BundleEnabledException e) {
            throw new BadRequestException(e);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Returns the service's list of managed bundles unchanged, with no paging.
    @GET
    @Timed
    @ApiOperation("List all Illuminate bundles")
    @RequiresPermissions("illuminate_bundle_management:read")
    public List<BundleRecord> listBundles() {
        return bundleManagementService.listManagedBundles();
    }

    // Paging defaults are page 1 with 15 per page, and dependencies are left out unless
    // include_deps=true; a missing query is passed on as null.
    @GET
    @Timed
    @Path("/{version}/packs")
    @ApiOperation(value = "List all or search bundle packs")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PaginatedResponse<PackRecord> listPacks(@ApiParam(required = true) @PathParam("version") String version,
                                                   @ApiParam @QueryParam("page") @DefaultValue("1") int page,
                                                   @ApiParam @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                   @ApiParam @QueryParam("query") String query,
                                                   @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            // An IllegalArgumentException from the search becomes 404 with the service's message.
            return bundleManagementService.searchPaginatedPacks(version, query, new PackPaginationParams(page, perPage, includeDeps));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    // Paginated filter over the latest bundle's packs. is_new and update_available are primitive
    // booleans, so leaving them out means false, while enabled is a Boolean and stays null when
    // omitted, so an absent filter can be told apart from enabled=false.
    @GET
    @Timed
    @Path("/latest/search_packs_paginated")
    @ApiOperation("Search packs for the latest bundle.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PaginatedResponse<PackRecord> searchPacksPaginated(@ApiParam @QueryParam("page") @DefaultValue("1") int page,
                                                              @ApiParam @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                              @ApiParam @QueryParam("query") String query,
                                                              @ApiParam @QueryParam("category") List<String> category,
                                                              @ApiParam @QueryParam("tags") List<String> tags,
                                                              @ApiParam @QueryParam("input_types") List<String> inputTypes,
                                                              @ApiParam @QueryParam("is_new") boolean isNew,
                                                              @ApiParam @QueryParam("update_available") boolean updateAvailable,
                                                              @ApiParam @QueryParam("enabled") Boolean enabled,
                                                              @ApiParam(allowableValues = "PROCESSING,SPOTLIGHT") @QueryParam("type") String type,
                                                              @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            // Paging settings and filter criteria travel as two separate parameter objects; the
            // filter object is built the same way as in filterPacks.
            return bundleManagementService.filterAllPacksPaginated(new PackPaginationParams(page, perPage, includeDeps),
                    new FilterPacksParams(query, category, tags, inputTypes, isNew, updateAvailable, type, enabled));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    // Same filters as searchPacksPaginated but with no paging: the whole filtered list comes back.
    @GET
    @Timed
    @Path("/latest/search_packs")
    @ApiOperation("Filter installed packs based on title, category, subcategory, and tags.")
    @RequiresPermissions("illuminate_bundle_management:read")
    @NoAuditEvent("Does not change any data.")
    public List<PackRecord> filterPacks(@ApiParam @QueryParam("query") String query,
                                        @ApiParam @QueryParam("category") List<String> category,
                                        @ApiParam @QueryParam("tags") List<String> tags,
                                        @ApiParam @QueryParam("input_types") List<String> inputTypes,
                                        @ApiParam @QueryParam("is_new") boolean isNew,
                                        @ApiParam @QueryParam("update_available") boolean updateAvailable,
                                        @ApiParam @QueryParam("enabled") Boolean enabled,
                                        @ApiParam(allowableValues = "PROCESSING,SPOTLIGHT") @QueryParam("type") String type,
                                        @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            // Only the packs list of the service's result is returned; any other data in that
            // result is dropped.
            return bundleManagementService.filterAllPacks(new FilterPacksParams(query, category, tags, inputTypes, isNew, updateAvailable, type, enabled), includeDeps).packs();
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    // Read-only summary of the latest bundle, passed through from the service.
    @GET
    @Timed
    @Path("/latest/summary")
    @ApiOperation("Contents summary for the latest bundle.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public LatestSummaryResponse latestSummary() {
        return bundleManagementService.latestSummaryResponse();
    }

    // Read-only despite the PUT verb, because the filter options request travels as a JSON body;
    // NoAuditEvent keeps it out of the audit log.
    @PUT
    @Timed
    @Path("/packs/filter_options")
    @ApiOperation("Get all possible categories for Illuminate packs")
    @RequiresPermissions("illuminate_bundle_management:read")
    @NoAuditEvent("Does not change any data.")
    public PackFilterOptions packFilterOptions(@ApiParam(name = "request", required = true) FilterOptionsRequest request) {
        try {
            // A service IllegalArgumentException is mapped to 404, as in the pack search
            // endpoints.
            return bundleManagementService.filterOptions(request);
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    // Enables a whole bundle version by passing empty processing and spotlight pack sets to
    // enableBundleWithPacks. The wildcard Consumes lets clients POST with any content type, or
    // none.
    @Deprecated
    @POST
    @Timed
    @Path("/{version}")
    @ApiOperation(value = "Enable bundle")
    @RequiresPermissions("illuminate_bundle_management:enable")
    @Consumes(MediaType.WILDCARD)
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    public void enableBundle(@ApiParam(name = "version", required = true) @PathParam("version") String version,
                             @Context HttpHeaders httpHeaders,
                             @Context SearchUser searchUser) {
        try {
            // Token lookup is inside the try, but its UnauthorizedException is not a
            // BundleOperationException, so it escapes the catch below rather than becoming 403.
            final String authorizationToken = getAuthorizationToken(httpHeaders);
            bundleManagementService.enableBundleWithPacks(version, Set.of(), Set.of(), authorizationToken, searchUser.getUser());
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Older combined endpoint where request.enabled chooses between installing and uninstalling
    // the listed pack ids for the given version.
    @Deprecated
    @POST
    @Timed
    @Path("/{version}/packs")
    @ApiOperation("Enable or disable Processing and Spotlight packs")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> managePacks(@ApiParam(name = "version", required = true) @PathParam("version") String version,
                                        @ApiParam(name = "request", required = true) InstallBundleRequest request,
                                        @Context HttpHeaders httpHeaders,
                                        @Context SearchUser searchUser) {
        // Fetched before the try, so a missing token fails the request before any install or
        // uninstall is tried.
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            if (request.enabled) {
                bundleManagementService.installPacksForBundle(version, request.processingPackIds,
                        request.spotlightPackIds, authorizationToken, searchUser.getUser());
            } else {
                // Uninstalling takes neither the version nor the user, only the pack ids and the
                // token.
                bundleManagementService.uninstallPacksForBundle(request.processingPackIds,
                        request.spotlightPackIds, authorizationToken);
            }

            // The version's packs are re-read after the change, so the response shows their
            // updated state.
            return bundleManagementService.searchPacks(version, "");
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Installs the given packs against the latest bundle, upgrading to the latest cached bundle
    // when one exists.
    @POST
    @Timed
    @Path("/latest/enable_packs")
    @ApiOperation("Enable or disable Processing and Spotlight packs. Upgrades to latest cached bundle if available.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> enableCurrentPacks(@ApiParam(name = "request", required = true) PacksRequest request,
                                               @Context HttpHeaders httpHeaders,
                                               @Context SearchUser searchUser) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            bundleManagementService.installPacksForLatestBundle(request.processingPackIds(),
                    request.spotlightPackIds(), authorizationToken, searchUser.getUser());
            // The result comes from the bundle that is enabled after the install, not from the
            // request, so it lists what actually ended up enabled.
            return bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Same flow as enableCurrentPacks but uninstalls; no user is needed, so SearchUser is not
    // injected.
    @POST
    @Timed
    @Path("/latest/disable_packs")
    @ApiOperation("Disable Processing and Spotlight packs. ")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> disableCurrentPacks(@ApiParam(name = "request", required = true) PacksRequest request,
                                                @Context HttpHeaders httpHeaders) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            bundleManagementService.uninstallPacksForBundle(request.processingPackIds(),
                    request.spotlightPackIds(), authorizationToken);
            return bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Rolls back to the previously installed bundle and returns the packs enabled once the
    // rollback has run.
    @POST
    @Timed
    @Path("/previous/enable_bundle")
    @ApiOperation("Enable previously installed Illuminate version.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> enablePreviousBundle(@Context HttpHeaders httpHeaders,
                                                 @Context SearchUser searchUser) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);
        try {
            bundleManagementService.enablePreviousBundle(authorizationToken, searchUser.getUser());
            return bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    // Lets clients check whether enablePreviousBundle has a bundle to go back to; the service
    // builds the response.
    @GET
    @Timed
    @Path("/previous")
    @ApiOperation("Check if previously installed Illuminate version exists.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PreviousBundleResponse previousBundleExists() {
        return bundleManagementService.getPreviousBundleVersion();
    }

    // Reads the authentication token from the request headers through ProxiedResource; a null
    // result raises Shiro's UnauthorizedException, so no service call ever gets a null token.
    private String getAuthorizationToken(HttpHeaders httpHeaders) throws UnauthorizedException {
        String token = ProxiedResource.authenticationToken(httpHeaders);
        if (token == null) {
            throw new UnauthorizedException("An authorization token is required.");
        }
        return token;
    }

    private String getUser() {
        User user = getCurrentUser();
        return user == null ? "unknown" : user.getName();
    }

    // Blocks until configurationManager.restart returns; nothing from the restart is returned to
    // the caller.
    @POST
    @Timed
    @Path("/processing_restart")
    @ApiOperation("Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    public void restartProcessing() {
        this.configurationManager.restart();
    }

    // Unlike most endpoints here, this one and getInstallationStatus are not @Timed, so no timing
    // metrics are recorded for them.
    @GET
    @Path("/status")
    @ApiOperation("Get the status of deprecated and current Illuminate installations")
    @RequiresPermissions("illuminate_bundle_management:read")
    public IlluminateStatus getStatus() {
        return illuminateStatusService.getIlluminateStatus();
    }

    // Reported by BundleManagementService, while overall status comes from
    // IlluminateStatusService.
    @GET
    @Path("/installation_status")
    @ApiOperation("Get the status of the current Illuminate installation.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public IlluminateInstallationStatus getInstallationStatus() {
        return bundleManagementService.getInstallationStatus();
    }
}
