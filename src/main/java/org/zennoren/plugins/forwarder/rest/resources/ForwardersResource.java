/*
 * Exposes REST endpoints to create, update, list, read and delete forwarders and to fetch the
 * forwarder configuration. Each handler checks the caller's permissions and then delegates to
 * ForwarderService, which does the lookups and storage. The list endpoints pass the service a
 * predicate that filters out forwarders the caller may not read. Where a forwarder is tied to an
 * input profile, handlers also check permissions on that profile, so an action touching both needs
 * rights on both.
 */
package org.zennoren.plugins.forwarder.rest.resources;

import com.fasterxml.jackson.annotation.JsonView;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.forwarder.db.model.ForwarderConfigurationDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderView;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;
import org.zennoren.plugins.forwarder.rest.service.ForwarderService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * These class-level annotations apply to every endpoint: the caller must be authenticated, and
 * requests and responses are JSON.
 */
@Api(value = "Cloud/Forwarder/Forwarders", description = "Manage Forwarders", tags = "cloud")
@Path("/forwarder/forwarders")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ForwardersResource extends RestResource implements PluginRestResource {

    /**
     * The only collaborator; every handler delegates lookups and storage to it.
     */
    private final ForwarderService forwarderService;

    @Inject
    public ForwardersResource(ForwarderService forwarderService) {
        this.forwarderService = forwarderService;
    }

    /**
     * Needs forwarders:create from the annotation. An input profile named in the request
     * additionally needs read permission, checked before anything is created, so a denied check
     * leaves no forwarder behind.
     */
    @POST
    @ApiOperation("Create a Forwarder")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "A Forwarder already exists with node_id"),
            @ApiResponse(code = 404, message = "Could not find Input Profile")
    })
    @RequiresPermissions("forwarders:create")
    @AuditEvent(type = "forwarder:forwarder:create")
    public Response create(@ApiParam(name = "JSON Body") CreateForwarderRequest request) {
        if (request.inputProfileId().isPresent()) {
            checkPermission("inputprofiles:read", request.inputProfileId().get());
        }
        final ForwarderDto created = forwarderService.create(request);
        return Response.ok().entity(created).build();
    }

    /**
     * Carries no permission annotation, so both checks are made in the body before the service is
     * called. It checks read on the requested input profile first, then edit on the forwarder
     * itself, so a failure leaves stored data untouched.
     */
    @PUT
    @Path("/{forwarderId}")
    @ApiOperation("Update a Forwarder")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Could not find Forwarder"),
            @ApiResponse(code = 404, message = "Could not find Input Profile")
    })
    @AuditEvent(type = "forwarder:forwarder:update")
    public Response update(@ApiParam(name = "forwarderId", required = true) @PathParam("forwarderId") String forwarderId,
                           @ApiParam(name = "JSON Body") UpdateForwarderRequest request) {
        if (request.inputProfileId().isPresent()) {
            checkPermission("inputprofiles:read", request.inputProfileId().get());
        }
        checkPermission("forwarders:edit", forwarderId);
        final ForwarderDto updated = forwarderService.update(forwarderId, request);
        return Response.ok().entity(updated).build();
    }

    /**
     * The defaults give page 1 with 15 entries, sorted by title ascending, with state any. The
     * state string goes to the service unchanged.
     */
    @GET
    @ApiOperation("Get all Forwarders")
    @JsonView(ForwarderView.HttpView.class)
    public PaginatedResponse<ForwarderDto> list(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                @ApiParam(name = "sort", value = "The field to sort the result on", required = true,
                                                        allowableValues = "title,description,hostname,created_at,last_seen_at")
                                                @DefaultValue("title") @QueryParam("sort") String sort,
                                                @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc")
                                                @DefaultValue("asc") @QueryParam("order") SortOrder order,
                                                @ApiParam(name = "state", value = "Filter by Forwarder state", allowableValues = "connected, disconnected, any")
                                                @QueryParam("state") @DefaultValue("any") String state) {
        // The lambda runs per forwarder inside the service and drops any forwarder the caller
        // lacks forwarders:read for, so the result holds only readable forwarders.
        return forwarderService.findPaginatedWithState(query, page, perPage, order, sort, forwarder -> {
            return isPermitted("forwarders:read", forwarder.id());
        }, state);
    }

    /**
     * Unlike list, per_page defaults to 0 and sort to created_at, and no state filter is passed.
     * How a page size of 0 is treated is decided by the service.
     */
    @GET
    @Path("/pending_configuration")
    @ApiOperation("Get non-configured Forwarders")
    @JsonView(ForwarderView.HttpView.class)
    public PaginatedResponse<ForwarderDto> pendingConfiguration(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("0") int perPage,
                                                @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                @ApiParam(name = "sort", value = "The field to sort the result on", required = true,
                                                        allowableValues = "title,description,hostname,created_at,last_seen_at")
                                                @DefaultValue("created_at") @QueryParam("sort") String sort,
                                                @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc")
                                                @DefaultValue("asc") @QueryParam("order") SortOrder order) {
        // Only forwarders without an assigned input profile are pending configuration
        return forwarderService.findPaginated(query, page, perPage, order, sort, forwarder -> {
            // The input profile test comes first, so && short-circuits and isPermitted is
            // evaluated only for forwarders that have no profile.
            return !forwarder.inputProfileId().isPresent() && isPermitted("forwarders:read", forwarder.id());
        });
    }

    @GET
    @Path("/{forwarderId}")
    @ApiOperation("Get a specific Forwarder")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Could not find Forwarder")
    })
    @JsonView(ForwarderView.HttpView.class)
    public ForwarderResponse get(@ApiParam(name = "forwarderId", required = true) @PathParam("forwarderId") String forwarderId) {
        // Checked before the lookup, so a caller without read rights gets a permission failure
        // whether or not the id exists.
        checkPermission("forwarders:read", forwarderId);
        return forwarderService.get(forwarderId);
    }

    @GET
    @Path("/byNodeId/{forwarderId}")
    @ApiOperation("Get a specific Forwarder")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Could not find Forwarder")
    })
    @JsonView(ForwarderView.HttpView.class)
    public ForwarderResponse getByNodeId(@ApiParam(name = "forwarderId", required = true) @PathParam("forwarderId") String forwarderId) {
        // The forwarder is looked up by node id, then read permission is checked against its own id.
        final ForwarderResponse forwarderResponse = forwarderService.getByNodeId(forwarderId);
        // The path value is a node id, so the permission can only be checked once the lookup has
        // produced the forwarder's own id.
        checkPermission("forwarders:read", forwarderResponse.forwarder().id());
        return forwarderResponse;
    }

    /**
     * Steps run in a fixed order: delete permission on the forwarder, then a lookup to find its
     * input profile, then edit permission on that profile. The forwarder is deleted only after all
     * of these pass.
     */
    @DELETE
    @Path("/{forwarderId}")
    @ApiOperation("Delete a Forwarder")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Could not find Forwarder")
    })
    @AuditEvent(type = "forwarder:forwarder:delete")
    public Response delete(@ApiParam(name = "forwarderId", required = true) @PathParam("forwarderId") String forwarderId) throws NotFoundException {
        checkPermission("forwarders:delete", forwarderId);
        final ForwarderResponse forwarderResponse = forwarderService.get(forwarderId);
        // A forwarder without a profile skips this check and needs only forwarders:delete.
        if (forwarderResponse.forwarder().inputProfileId().isPresent()) {
            checkPermission("inputprofiles:edit", forwarderResponse.forwarder().inputProfileId().get());
        }
        forwarderService.delete(forwarderId);
        return Response.ok().build();
    }

    @GET
    @Path("/config")
    @ApiOperation("Get Forwarder Configuration")
    public ForwarderConfigurationDto getConfiguration() {
        return forwarderService.getConfiguration();
    }


}
