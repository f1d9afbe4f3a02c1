/*
 * Serves the security-event REST endpoints under /security_events, mostly by handing each request
 * to SecurityEventService along with the caller's Shiro subject from getSubject(), and for some
 * calls the injected SearchUser. The user and team lists come instead from
 * SecurityAppPermissionsService, keyed by the user in the UserContext. An IllegalArgumentException
 * from the service becomes a 400 Bad Request on create and upsert, and a 404 Not Found on single
 * lookup. The three bulk PUT endpoints first check security_event:edit for every id in the
 * request, and only then ask the service to change anything.
 */
package org.zennoren.plugins.securityapp.events.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.TeamsResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UsersResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

/**
 * These class-level annotations cover every endpoint below: the caller must be authenticated, a
 * valid Security license must be present, and responses are JSON.
 */
@Api(value = "SecurityApp/SecurityEvents", description = "Security-specific state management of Graylog Events")
@Path("/security_events")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventResource extends RestResource implements PluginRestResource {
    /**
     * Does the event work: searching, creating, upserting, fetching and bulk updates.
     */
    private final SecurityEventService securityEventService;
    /**
     * Used only to list the users and teams that the current user may assign.
     */
    private final SecurityAppPermissionsService permissionsService;

    @Inject
    public SecurityEventResource(SecurityEventService securityEventService,
            SecurityAppPermissionsService permissionsService) {
        this.securityEventService = securityEventService;
        this.permissionsService = permissionsService;
    }

    @POST
    @Path("/search")
    @ApiOperation(value = "Search security events")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public PaginatedResponse<SecurityEventSummary> search(@Context SearchUser searchUser,
            @ApiParam(name = "JSON body") SecurityEventsSearchRequest request) {
        // The service builds the page from the request body, the current subject and the search
        // user; nothing is changed, hence the no-audit marker.
        return this.securityEventService.findPaginated(request, getSubject(), searchUser);

    }

    @POST
    @ApiOperation(value = "Open a new security event")
    @AuditEvent(type = "security_events:event:create")
    @RequiresPermissions("security_event:create")
    public SecurityEvent openEvent(@ApiParam(name = "JSON Body") CreateSecurityEventRequest request) {
        // Requires security_event:create through the annotation above; the service gets the
        // request and the subject.
        try {
            return this.securityEventService.createSecurityEvent(request, getSubject());
        } catch (IllegalArgumentException e) {
            // The service's message is appended to a fixed prefix, so a message "X" reaches the
            // client as "Failed to open security event. X" with status 400.
            throw new BadRequestException(StringUtils.f("Failed to open security event. %s", e.getMessage()), e);
        }
    }

    @GET
    @Path("/{eventId}")
    @ApiOperation(value = "Get a Security Event by ID.")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Unable to find security event.")})
    public SecurityEventResponse getSecurityEvent(@ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId) {
        // Here an IllegalArgumentException is read as "no such event" and mapped to 404, unlike
        // the 400 used by the create and upsert endpoints.
        try {
            return this.securityEventService.getSecurityEventResponse(eventId, getSubject());
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    @PUT
    @Path("{eventId}")
    @ApiOperation(value = "Upsert a security event." +
            "Automatically creates a security event for the specified event id if one does not exist yet.",
            response = SecurityEvent.class)
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such security event")})
    @AuditEvent(type = "security_events:event:update")
    @RequiresPermissions(value = {"security_event:create",
            "security_event:edit"})
    public Response upsertEvent(@ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId,
            @ApiParam(name = "JSON Body") UpdateSecurityEventRequest request, @Context SearchUser searchUser) {
        try {
            // The service reports whether it had to create the event and returns the resulting
            // event.
            final SecurityEventUpsert entity = this.securityEventService.upsertSecurityEvent(eventId, request, getSubject(), searchUser);
            // A fresh creation answers 201 Created and an edit of an existing event answers 200
            // OK; the body is the event in both cases.
            return Response
                    .status(entity.upserted() ? Response.Status.CREATED : Response.Status.OK)
                    .entity(entity.securityEvent())
                    .build();
        } catch (IllegalArgumentException e) {
            // Same translation as in openEvent, with the message prefix "Failed to edit security
            // event.".
            throw new BadRequestException(StringUtils.f("Failed to edit security event. %s", e.getMessage()), e);
        }
    }

    public record GetSecurityEventsByIdsRequest(@NotEmpty List<String> eventIds) {
    }

    @POST
    @Path("/byIds")
    @ApiOperation(value = "Get Security Events by IDs.")
    @NoAuditEvent("Bulk retrieval only, no data is changed.")
    public List<SecurityEventResponse> getSecurityEventsByIds(@ApiParam(name = "ids", required = true)
                                                              @Valid GetSecurityEventsByIdsRequest request) {
        // The ids go to the service in the order given, together with the current subject.
        return securityEventService.getSecurityEvents(request.eventIds(), getSubject());
    }

    /**
     * ownerId may be null and is passed to the service unchanged; eventIds must hold at least one
     * id.
     */
    public record SetOwnerForEvents(@Nullable String ownerId, @NotEmpty Set<String> eventIds) {
    }

    @PUT
    @Path("/owner")
    @ApiOperation(value = "Set owner for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkUpdateOwner")
    public void setOwnerForEvents(@ApiParam(name = "ids", required = true) @Valid SetOwnerForEvents request, @Context SearchUser searchUser) {
        // The permission is checked id by id, before any update is requested.
        for (String eventId : request.eventIds()) {
            checkPermission("security_event:edit", eventId);
        }
        // This runs only after every id has passed the check above.
        securityEventService.setOwners(request.eventIds(), request.ownerId(), getSubject(), searchUser);
    }

    /**
     * Both a status and at least one id are required; bean validation rejects a request that lacks
     * either.
     */
    public record SetStatusForEvents(@NotNull SecurityEvent.Status status,
                                     @NotEmpty Set<String> eventIds) {
    }

    @PUT
    @Path("/status")
    @ApiOperation(value = "Set status for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkUpdateStatus")
    public void setStatusForEvents(@ApiParam(name = "request", required = true)
                                   @Valid SetStatusForEvents request, @Context SearchUser searchUser) {
        // Same per-id edit check as for the owner update.
        for (String eventId : request.eventIds()) {
            checkPermission("security_event:edit", eventId);
        }
        securityEventService.setStatus(request.eventIds(), request.status(), getSubject(), searchUser);
    }

    public record AddNotesForEvents(@NotBlank String notes, @NotEmpty Set<String> eventIds) {
    }

    @PUT
    @Path("/notes")
    @ApiOperation(value = "Add notes for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkAddNote")
    public void addNotesForEvents(@ApiParam(name = "request", required = true) @Valid AddNotesForEvents request, @Context SearchUser searchUser) {
        for (String eventId : request.eventIds()) {
            // Same per-id edit check as for the other bulk updates.
            checkPermission("security_event:edit", eventId);
        }
        securityEventService.addNotes(request.eventIds(), request.notes(), getSubject(), searchUser);
    }

    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve list of users available to be assigned to security events")
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // Visibility is worked out for the user taken from UserContext, not from the Shiro subject
        // used elsewhere.
        Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers(null, userContext.getUser());
        return UsersResponse.create(visibleUsers);
    }

    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve list of teams available to be assigned to security events")
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Teams are resolved the same way, from the UserContext user.
        return TeamsResponse.create(permissionsService.getVisibleTeams(userContext.getUser()));
    }

    @POST
    @Path("filter_options")
    @ApiOperation(value = "Get all possible values for a list of fields")
    @NoAuditEvent("Not changing any data.")
    public SecurityEventFilterOptions getFilterOptions(@Context SearchUser searchUser,
                                                       @ApiParam(name = "JSON Body") SecurityEventFilterOptionsRequest request) {
        // Only the request and the search user are passed on; this call gets no subject.
        return securityEventService.filterOptions(request, searchUser);
    }
}
