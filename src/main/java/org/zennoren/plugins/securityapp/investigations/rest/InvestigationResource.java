/*
 * Exposes investigations over REST under /investigations: listing and filter options, create,
 * read, edit, archive and delete (singly or in bulk), notes, evidence, assignable users and teams,
 * similar-evidence lookups, and tabular export. Each endpoint maps request parameters onto one
 * call to InvestigationService or SecurityAppPermissionsService and wraps the result. Bulk and
 * edit calls return the service's error strings in an UpdateInvestigationResponse instead of
 * failing, while single delete turns errors into a 404. Export picks the output format from the
 * Accept header through exportMediaType, which falls back to CSV.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.Document;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationFilterOptions;
import org.zennoren.plugins.securityapp.investigations.rest.export.InvestigationsExportRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTimeZone;

/**
 * Authentication and a valid Security license are required by annotations at class level, so they
 * apply to every endpoint below, including those without their own permission annotation.
 */
@Api(value = "SecurityApp/Investigations", description = "Manage Investigations")
@Path("/investigations")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationResource extends RestResource implements PluginRestResource {
    /**
     * Both collaborators are injected once and are the only state the resource keeps; all
     * investigation data lives behind the service.
     */
    private final InvestigationService investigationService;
    private final SecurityAppPermissionsService permissionsService;

    @Inject
    public InvestigationResource(InvestigationService investigationService,
                                 SecurityAppPermissionsService permissionsService) {
        this.investigationService = investigationService;
        this.permissionsService = permissionsService;
    }

    @GET
    @ApiOperation(value = "Get a paginated list of existing investigations")
    @RequiresPermissions("investigations:read")
    public PaginatedResponse<InvestigationListItem> listInvestigations(
            @ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @ApiParam(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
            @ApiParam(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone,
            @ApiParam(name = "sort", value = "The field to sort the result on", required = true,
                    allowableValues = "name")
            @DefaultValue("name") @QueryParam("sort") String sort,
            @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc")
            @DefaultValue("asc") @QueryParam("direction") SortOrder order,
            @ApiParam(name = "archived") @QueryParam("archived") @DefaultValue("false") boolean archived) {

        // filters are separated by ';' and appended to the free-text query
        String combinedQuery = query + " " + filters.replace(";", " ");

        // The timezone string goes through Joda's DateTimeZone.forID, which throws
        // IllegalArgumentException for an unknown id. The last argument is a predicate that keeps
        // only investigations whose archived flag equals the archived parameter, so active and
        // archived lists never mix. For example, query "foo" with filters
        // "status:open;priority:high" becomes "foo status:open priority:high".
        return investigationService.findPaginated(combinedQuery, DateTimeZone.forID(timeZone), page, perPage, order, sort,
                investigation -> investigation.archived() == archived);
    }

    @POST
    @Path("filter_options")
    @ApiOperation(value = "Get all possible values for a list of fields")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("Not changing any data.")
    public InvestigationFilterOptions getFilterOptions(@ApiParam(name = "JSON Body") InvestigationFilterOptionsRequest request) {
        return investigationService.filterOptions(request);
    }

    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get a detailed view of an investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation")
    })
    @RequiresPermissions("investigations:read")
    public InvestigationDetails getInvestigation(
            @ApiParam(name = "id", required = true)
            @PathParam("id") String id, @Context SearchUser searchUser) {
        // The current Shiro subject and the injected SearchUser are both passed on, so the service
        // can check access per item when it builds the detailed view.
        return investigationService.getInvestigation(id, getSubject(), searchUser);
    }

    @PUT
    @Path("/{id}")
    @ApiOperation(value = "Edit an existing investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse editInvestigation(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "JSON Body") UpdateInvestigationRequest request) {
        // Validation and update problems come back as a list of messages; an empty list is
        // returned to the client as an empty errors array.
        final List<String> errors = investigationService.editInvestigation(id, request);
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    @PUT
    @ApiOperation(value = "Edit multiple existing investigations")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:bulkUpdate")
    public UpdateInvestigationResponse bulkEditInvestigations(@ApiParam(name = "JSON Body") BulkUpdateRequests requests) {
        // Every request in the body is passed to the service together, and errors from all of them
        // come back in one response.
        final List<String> errors = investigationService.bulkEditInvestigations(requests.requests());
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new investigation")
    @RequiresPermissions("investigations:create")
    @AuditEvent(type = "investigations:investigation:create")
    public Response create(@ApiParam(name = "JSON Body") CreateInvestigationRequest request,
                           @Context UserContext userContext) {
        // The creator is taken from the request context, not from the body, so a client cannot
        // create an investigation on behalf of another user.
        final Investigation investigation = investigationService.createInvestigation(request, userContext.getUserId());
        return Response.ok().entity(investigation).build();
    }

    @DELETE
    @Path("/{investigationId}")
    @ApiOperation(value = "Deletes an existing investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation")
    })
    @RequiresPermissions("investigations:delete")
    @AuditEvent(type = "investigations:investigation:delete")
    public Response deleteInvestigation(
            @ApiParam(name = "investigationId", required = true)
            @PathParam("investigationId") String investigationId,
            @Context UserContext userContext) {
        // Any error from the service, whatever its cause, is reported as a 404 whose message joins
        // the errors with ", ".
        final List<String> errors = investigationService.deleteInvestigation(investigationId);
        if (!errors.isEmpty()) {
            throw new jakarta.ws.rs.NotFoundException(String.join(", ", errors));
        }
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/delete")
    @ApiOperation(value = "Bulk delete investigations")
    @RequiresPermissions("investigations:delete")
    @AuditEvent(type = "investigations:investigation:bulkDelete")
    public UpdateInvestigationResponse bulkDeleteInvestigations(@ApiParam(name = "JSON Body") BulkInvestigationRequest bulkRequest) {
        // Unlike the single delete, problems here do not fail the request; they come back as error
        // strings beside any deletions that succeeded.
        final List<String> errors = investigationService.deleteInvestigations(bulkRequest.ids());
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    /**
     * The target state is part of the path, so /archive/{id}/true archives and /archive/{id}/false
     * restores.
     */
    @PUT
    @Path("/archive/{id}/{archive}")
    @ApiOperation(value = "Change the archive status of an investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation")
    })
    @RequiresPermissions("investigations:archive")
    @AuditEvent(type = "investigations:investigation:archive")
    public Response archive(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "archive", required = true) @PathParam("archive") boolean archive) {
        investigationService.archive(id, archive);
        return Response.ok().build();
    }

    @PUT
    @Path("/archive")
    @ApiOperation(value = "Change the archive status of multiple investigations")
    @RequiresPermissions("investigations:archive")
    @AuditEvent(type = "investigations:investigation:bulkArchive")
    public UpdateInvestigationResponse bulkArchive(@ApiParam(name = "JSON Body") BulkUpdateRequests requests) {
        // Receives the whole BulkUpdateRequests wrapper rather than its inner list, unlike
        // bulkEditInvestigations.
        final List<String> errors = investigationService.bulkArchive(requests);
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    @POST
    @Path("/{investigationId}/notes")
    @ApiOperation(value = "Adds a new note to an investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:create")
    public Response addNewNote(
            @ApiParam(name = "investigationId", required = true)
            @PathParam("investigationId") String investigationId,
            @ApiParam(name = "note") String note,
            @Context UserContext userContext) {
        // The raw request body is taken as the note text, and the author is the id of the calling
        // user.
        investigationService.addNewNote(investigationId, note, userContext.getUserId());
        return Response.ok().build();
    }

    @PUT
    @Path("/{investigationId}/notes/{noteId}")
    @ApiOperation(value = "Edits an existing note of an investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such note and/or investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:update")
    public Response editNote(
            @ApiParam(name = "investigationId", required = true)
            @PathParam("investigationId") String investigationId,
            @ApiParam(name = "noteId", required = true) @PathParam("noteId") String noteId,
            @ApiParam(name = "note") String note,
            @Context UserContext userContext) {
        // The caller's id is passed with the new text, so the service can record who made the last
        // edit.
        investigationService.editNote(investigationId, noteId, note, userContext.getUserId());
        return Response.ok().build();
    }

    @DELETE
    @Path("/{investigationId}/notes/{noteId}")
    @ApiOperation(value = "Deletes an existing note from an investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such note and/or investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:delete")
    public Response deleteNote(
            @ApiParam(name = "investigationId", required = true)
            @PathParam("investigationId") String investigationId,
            @ApiParam(name = "noteId", required = true) @PathParam("noteId") String noteId,
            @Context UserContext userContext) {
        investigationService.deleteNote(investigationId, noteId);
        return Response.ok().build();
    }

    @PUT
    @Path("/evidence/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add evidence to an existing investigation")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse addEvidence(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "JSON Body") UpdateEvidenceRequest request,
            @Context SearchUser searchUser) {
        // This overload and the bulk one below share the Java name addEvidence but differ in path
        // and body type; both pass the subject and SearchUser so the service can check access to
        // the evidence being added.
        return investigationService.addEvidence(id, request, getSubject(), searchUser);
    }

    @PUT
    @Path("/bulk/evidence/add")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add evidence to multiple investigations")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse addEvidence(
            @ApiParam(name = "JSON Body") BulkAddEvidenceRequest request,
            @Context SearchUser searchUser) {
        return investigationService.addEvidence(request, getSubject(), searchUser);
    }

    @PUT
    @Path("/evidence/update/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update evidence for an existing investigation")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse updateEvidence(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "JSON Body") UpdateEvidenceRequest request,
            @Context SearchUser searchUser) {
        return investigationService.updateEvidence(id, request, getSubject(), searchUser);
    }

    @PUT
    @Path("/evidence/remove/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove evidence from an existing investigation")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public Response removeEvidence(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "JSON Body") UpdateEvidenceRequest request,
            @Context SearchUser searchUser) {
        // The subject and SearchUser are accepted by this endpoint but not passed on; removal only
        // needs the investigation id and the request body.
        investigationService.removeEvidence(id, request);
        return Response.ok().build();
    }

    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve list of users available to be assigned to investigations")
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // Has no endpoint permission of its own; the read permission string and the calling user
        // are passed to the permissions service, which decides which users are returned.
        final Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers("investigations:read", userContext.getUser());
        return UsersResponse.create(visibleUsers);
    }

    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve list of teams available to be assigned to investigations")
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Teams are resolved for the calling user in the same way, with no permission string
        // given.
        return TeamsResponse.create(permissionsService.getVisibleTeams(userContext.getUser()));
    }

    @GET
    @Path("/evidence/{id}/similar/message/{index}/{messageId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve messages/events from evidence of the investigation similar to the specified message.")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("No data is changed.")
    public SimilarEvidenceResponse similarMessageEvidence(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "index", required = true) @PathParam("index") String index,
            @ApiParam(name = "messageId", required = true) @PathParam("messageId") String messageId,
            @Context SearchUser searchUser) throws NotFoundException {
        // The index and message id in the path together identify one stored message, which the
        // service compares against the investigation's evidence.
        return investigationService.similarEvidenceForMessage(id, index, messageId, getSubject(), searchUser);
    }

    @GET
    @Path("/evidence/{id}/similar/event/{eventId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve messages/events from evidence of the investigation similar to the specified event.")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("No data is changed.")
    public SimilarEvidenceResponse similarEventEvidence(
            @ApiParam(name = "id", required = true) @PathParam("id") String id,
            @ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId,
            @Context SearchUser searchUser) throws NotFoundException {
        // Same lookup as the message variant, keyed by an event id instead of an index and message
        // pair.
        return investigationService.similarEvidenceForEvent(id, eventId, getSubject(), searchUser);
    }

    /**
     * The Accept header is matched against the produced types, honouring quality values, and the
     * best match is passed on as the file format. Only the requested field names are carried into
     * the tabular result.
     */
    @ApiOperation(value = "Export investigation widget data")
    @POST
    @NoAuditEvent("Exporting investigation widget data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", "application/xml", "application/vnd.ms-excel"})
    @Path("/export/{filename}")
    public Response export(@ApiParam @Valid InvestigationsExportRequest investigationsExportRequest,
                           @HeaderParam("Accept") String mediaType,
                           @ApiParam("filename") @PathParam("filename") String filename) {
        // The current subject is passed so the service can limit the exported rows to what the
        // caller may see.
        final List<Document> documents = investigationService.export(investigationsExportRequest, getSubject());
        // The filename from the path becomes the download name of the file response.
        return RestTools.respondWithFile(filename,
                ExportTabularResultResponse.fromDocumentList(documents, investigationsExportRequest.exportedFieldNames()),
                exportMediaType(mediaType)).build();
    }

    private static final List<MediaType> EXPORT_MEDIA_TYPES = List.of(
            MediaType.valueOf("text/csv"), MediaType.APPLICATION_JSON_TYPE,
            MediaType.valueOf("application/yaml"), MediaType.APPLICATION_XML_TYPE,
            MediaType.valueOf("application/vnd.ms-excel"));

    public static MediaType exportMediaType(String acceptHeader) {
        if (acceptHeader == null || acceptHeader.isBlank()) {
            return EXPORT_MEDIA_TYPES.get(0);
        }
        MediaType best = null;
        double bestQ = 0;
        // Splitting on "," yields one media range per part; empty parts, such as one from a
        // trailing comma, are skipped.
        for (String part : acceptHeader.split(",")) {
            if (part.isBlank()) {
                continue;
            }
            // MediaType.valueOf throws IllegalArgumentException for a malformed range, and
            // Double.parseDouble throws NumberFormatException for a non-numeric q.
            final MediaType accepted = MediaType.valueOf(part.trim());
            final double q = Double.parseDouble(accepted.getParameters().getOrDefault("q", "1"));
            for (MediaType candidate : EXPORT_MEDIA_TYPES) {
                // The comparison is strictly greater and bestQ starts at 0, so a range with q=0 is
                // never chosen, and among equal q values the earlier entry in the header and list
                // wins.
                if (q > bestQ && accepted.isCompatible(candidate)) {
                    best = candidate;
                    bestQ = q;
                }
            }
        }
        // Falls back to CSV when nothing in the header is compatible with any supported type.
        return best != null ? best : EXPORT_MEDIA_TYPES.get(0);
    }
}
