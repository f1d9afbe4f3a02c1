/*
 * Exposes report management as a JSON REST API under "reports" and passes each request, usually
 * with the caller's SearchUser, to ReportFrontendService, which does the actual work while this
 * class shapes the HTTP responses. The paginated listing first turns filter and query strings into
 * a database query, using a DbQueryCreator built once from the static attribute list, and then
 * passes that same list and the default sorting to the service. Download endpoints map a rendered
 * asset to 200 with its media type, a missing asset to 204 and a deferred render to 202. Creation
 * applies optional entity shares once the new report has an id, and the class-level annotations
 * require an authenticated caller and a license for every endpoint.
 */
package org.zennoren.plugins.report.rest;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.bson.conversions.Bson;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportFrontendService;
import org.zennoren.plugins.report.api.ReportSummaryDTO;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.rest.requests.ReportDeliveryRequest;
import org.zennoren.plugins.report.rest.requests.ReportPositionsRequest;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportList;
import org.zennoren.plugins.report.rest.responses.ReportResponse;
import org.zennoren.plugins.report.rest.responses.ReportResponseShort;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.security.shares.EntitySharesService;
import org.zennoren.security.shares.UnwrappedCreateEntityRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON is the default for every method here; the download endpoints still send the file in its own
 * format, because they build the Response with the asset's media type.
 */
@Api(value = "Reports", description = "Manage automated reports", tags = {"cloud"})
@Path("reports")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Reporting functionality is disabled due to missing license!", subject = "/license/enterprise/report")
public class ReportResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(ReportResource.class);
    // The default sort field and direction feed both the DbQueryCreator and the EntityDefaults
    // below, so the field must match the id of one of the attributes.
    private static final String DEFAULT_SORT_FIELD = "title";
    private static final String DEFAULT_SORT_DIRECTION = "asc";
    // Describes the fields that the paginated listing can show, sort and filter on; the same list
    // is given to the DbQueryCreator and to getReportList, so query parsing and listing agree on
    // field ids, sortability and the DATE type of the two timestamps.
    private static final List<EntityAttribute> attributes = List.of(
            EntityAttribute.builder()
                    .id("title")
                    .sortable(true)
                    .title("Title")
                    .build(),
            EntityAttribute.builder()
                    .id("subtitle")
                    .sortable(true)
                    .title("Subtitle")
                    .build(),
            EntityAttribute.builder()
                    .id("timezone")
                    .sortable(true)
                    .title("Timezone")
                    .build(),
            EntityAttribute.builder()
                    .id("created_at")
                    .title("Created At")
                    .type(SearchQueryField.Type.DATE)
                    .build(),
            EntityAttribute.builder()
                    .id("last_generated_at")
                    .title("Last Generated At")
                    .type(SearchQueryField.Type.DATE)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("owner_full_name")
                    .title("Created By")
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("status")
                    .title("Status")
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("description")
                    .sortable(true)
                    .title("Description")
                    .build()
    );

    // The direction string is upper-cased with Locale.ROOT, so "asc" becomes "ASC" whatever the
    // default locale, and Sorting.Direction.valueOf then resolves it to the ascending constant.
    private static final EntityDefaults settings = EntityDefaults.builder().sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.valueOf(DEFAULT_SORT_DIRECTION.toUpperCase(Locale.ROOT)))).build();

    // Does all loading, rendering, persisting and deleting of reports; no endpoint here touches
    // storage directly.
    private final ReportFrontendService reportService;
    // Built in the constructor rather than injected, because it depends only on the static sort
    // field and attributes.
    private final DbQueryCreator dbQueryCreator;
    // Used only by create, to attach the requested shares to a newly stored report.
    private final EntitySharesService entitySharesService;

    @Inject
    public ReportResource(ReportFrontendService reportService,
                          UserService userService,
                          EntitySharesService entitySharesService) {
        this.reportService = reportService;
        // No userService field is declared in this class, so this assigns the field inherited from
        // RestResource.
        this.userService = userService;
        this.dbQueryCreator = new DbQueryCreator(DEFAULT_SORT_FIELD, attributes);
        this.entitySharesService = entitySharesService;
    }

    @GET
    @Timed
    @ApiOperation(value = "List all reports.")
    @Deprecated
    public ReportList list(@Context SearchUser searchUser) {
        // Unpaged legacy listing: the whole list is loaded, so the total passed to ReportList is
        // simply its size.
        List<ReportConfiguration> reports = this.reportService.list(searchUser);
        return ReportList.create(reports, reports.size());
    }

    @GET
    @Timed
    @ApiOperation(value = "Get a single report.")
    @Path("/{reportId}")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public ReportResponse get(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser) throws NotFoundException {
        // A NotFoundException from the service propagates, and the annotation documents it as a
        // 404.
        return this.reportService.getReport(searchUser, reportId);
    }

    @GET
    @Timed
    @ApiOperation(value = "Get a single report.")
    @Path("/{reportId}/short")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public ReportResponseShort getShort(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser) throws NotFoundException {
        // Same lookup as get, but answers with the service's shorter response type.
        return this.reportService.getReportShort(searchUser, reportId);
    }

    @GET
    @Timed
    @ApiOperation(value = "Get a single report as a summary.")
    @Path("/{reportId}/summary")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public ReportSummaryDTO getSummary(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser) throws NotFoundException {
        // Returns the same DTO type that the paginated listing uses for each row.
        return this.reportService.getReportSummary(searchUser, reportId);
    }

    @GET
    @Timed
    @ApiOperation(value = "Find reports referencing dashboard with specified id.")
    @Path("/byDashboard/{dashboardId}")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public Set<String> byDashboardId(@ApiParam(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId) {
        // Only the ids of the matching configurations are returned, collected into a set, so
        // repeated ids collapse to one and order is not kept; an empty result yields an empty set.
        return this.reportService.findByDashboardId(dashboardId).stream()
                .map(ReportConfiguration::id)
                .collect(Collectors.toSet());
    }

    @GET
    @Timed
    @ApiOperation(value = "Find reports referencing widget with specified id.")
    @Path("/byWidget/{dashboardId}/{widgetId}")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public Set<String> byWidgetId(@ApiParam(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId, @ApiParam(name = "widgetId", required = true) @PathParam("widgetId") String widgetId) {
        // A widget is identified by its dashboard id together with its widget id, and the result
        // is reduced to report ids in the same way as byDashboardId.
        return this.reportService.findByWidgetId(dashboardId, widgetId).stream()
                .map(ReportConfiguration::id)
                .collect(Collectors.toSet());
    }

    @POST
    @Timed
    @ApiOperation(value = "Find reports referencing any of the widgets with specified ids.")
    @Path("/byWidgets/{dashboardId}")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    @NoAuditEvent("Not changing any data.")
    public Set<String> byWidgetIds(@ApiParam(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId,
                                   @ApiParam(name = "JSON body", required = true) List<String> widgetIds) {
        // Uses POST only to carry the list of widget ids in the body; nothing is changed, hence
        // the NoAuditEvent. Each report referencing any of the listed widgets contributes its id
        // once.
        return this.reportService.findByWidgetIds(dashboardId, widgetIds).stream()
                .map(ReportConfiguration::id)
                .collect(Collectors.toSet());
    }

    @GET
    @Timed
    @Path("/paginated")
    @ApiOperation(value = "Get existing reports paged")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<ReportSummaryDTO> reports(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                      @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                      @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "id,title,created_at,description,summary,owner") @DefaultValue("title") @QueryParam("sort") String sortField,
                                                      @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc") @DefaultValue("asc") @QueryParam("order") SortOrder order,
                                                      @ApiParam(name = "query") @QueryParam("query") String query,
                                                      @ApiParam(name = "filters") @QueryParam("filters") List<String> filters,
                                                      @Context SearchUser searchUser) {
        try {
            // Builds the database query from the filter strings and the free-text query, checked
            // against the attribute list; with the defaults, page 1 with per_page 50 sorted by
            // title ascending is requested.
            final Bson searchQuery = dbQueryCreator.createDbQuery(filters, query);
            // The raw query is passed along with the built Bson query, together with the
            // attributes and default sorting that the response reports back.
            return this.reportService.getReportList(searchUser, page, perPage, sortField, order, query, searchQuery, attributes, settings);
        } catch (IllegalArgumentException e) {
            // Malformed filter or query input raises IllegalArgumentException in this block, and
            // it is turned into a 400 that keeps the original message.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @GET
    @ApiOperation(value = "Get a report's logo.")
    @Path("/{reportId}/logo")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    public Response getLogo(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser) throws NotFoundException {
        // The logo is wrapped in a one-key JSON object; a null logo becomes an empty string, so
        // the client always receives {"logo": ...} instead of a null value.
        return Response.ok(ImmutableMap.of("logo", MoreObjects.firstNonNull(reportService.getLogo(searchUser, reportId), ""))).build();
    }

    @GET
    @Path("{reportId}/generate/{filename: .*}")
    @Timed
    @ApiOperation(value = "Download a report instantly.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found."),
            @ApiResponse(code = 412, message = "Service temporally unavailable.")})
    @AuditEvent(type = "report:report_access:download")
    public Response generateReport(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser, @ApiParam(name = "filename", required = true) @PathParam("filename") String filename) throws NotFoundException, RenderException {
        try {
            // Renders synchronously: an empty result, or an asset whose file does not exist, gives
            // 204 No Content; otherwise the file is streamed with the asset's own media type.
            return this.reportService.generateReport(searchUser, reportId).filter(ReportAsset::exists).map((report) ->
                    Response.ok(report.file(), report.mediaType()).build()).orElse(Response.noContent().build());
        } catch (RenderException e) {
            // Logged and rethrown, so the render failure still reaches the caller as an error
            // response.
            LOG.error("Failed to fetch report: ", e);
            throw e;
        } catch (AuthenticationException e) {
            // An authentication failure of the rendering engine becomes a 403 carrying a readable
            // hint, not an exception.
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("Rendering engine could not authenticate. Please check that API tokens are configured correctly in your Graylog server.")
                    .build();
        }
    }

    // Optional body of downloadNow, allowing the caller to override the report's time range for a
    // single download.
    public record AdditionalReportingParameters(TimeRange timeRange) {
    }

    @POST
    @Path("{reportId}/downloadNow/{filename: .*}")
    @Timed
    @ApiOperation(value = "Download a report instantly.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found."),
            @ApiResponse(code = 412, message = "Service temporally unavailable.")})
    @AuditEvent(type = "report:report_access:download")
    public Response downloadNow(@Context SearchUser searchUser,
                                @ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                @ApiParam(name = "JSON body") AdditionalReportingParameters additionalReportingParameters,
                                @ApiParam(name = "filename", required = true) @PathParam("filename") String filename) throws RenderException, NotFoundException {
        // Both a missing body and a body without a time range give an empty Optional, so the
        // service then uses the report's own range.
        Optional<TimeRange> timerange = additionalReportingParameters != null ? Optional.ofNullable(additionalReportingParameters.timeRange) : Optional.empty();

        // The service decides whether to render now, returning a file, or to schedule the work,
        // returning a job trigger.
        ReportGenerationService.GenerateReportResult report = this.reportService.generateReportNowOrAsynchronously(searchUser, reportId, timerange);

        // There are three outcomes. A ready file gives 200, or 204 if the asset is missing. A
        // scheduled job trigger gives 202, meaning the report is produced later. Neither, when the render
        // yields no file, gives 204 as the plain download does.
        if (report.file().isPresent()) {
            ReportAsset reportFile = report.file().get();
            return reportFile.exists() ? Response.ok(reportFile.file(), reportFile.mediaType()).build() : Response.noContent().build();
        } else if (report.jobTrigger().isPresent()) {
            return Response.accepted().build();
        } else {
            return Response.noContent().build();
        }
    }

    @POST
    @Path("{reportId}/values")
    @Timed
    @ApiOperation(value = "Retrieve values for widgets referenced by report.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    @NoAuditEvent("No state mutation")
    public List<ReportFrontendService.ReportingWidgetResult> reportValues(@Context SearchUser searchUser,
                                                                          @ApiParam ExecutionState executionState,
                                                                          @ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId) throws NotFoundException {
        // Computes the widget values of a stored report for the given execution state, without
        // rendering a document.
        return this.reportService.reportValues(searchUser, reportId, executionState);
    }

    // Body of adhocReportValues, with the JSON keys "widgets" and "execution_state".
    public record AdhocReportRequest(
            @JsonProperty("widgets") List<ReportWidgetReference> widgets,
            @JsonProperty("execution_state") ExecutionState executionState
    ) {
    }

    @POST
    @Path("values")
    @Timed
    @ApiOperation(value = "Retrieve values for ad-hoc report submitted.")
    @NoAuditEvent("No state mutation")
    public List<ReportFrontendService.ReportingWidgetResult> adhocReportValues(@Context SearchUser searchUser,
                                                                               @ApiParam(name = "JSON body", required = true) AdhocReportRequest request) {
        final ExecutionState executionState = request.executionState();
        // Converts each widget reference into a ReportWidget in request order, so results can be
        // computed without any stored report.
        final List<ReportWidget> widgets = request.widgets()
                .stream()
                .map(ReportWidget::create).toList();

        // Calls the overload that takes widgets directly instead of a report id.
        return this.reportService.reportValues(searchUser, widgets, executionState);
    }

    @GET
    @Path("{reportId}/email/")
    @Timed
    @ApiOperation(value = "Send report PDF as email")
    @ApiResponses(value = {
            @ApiResponse(code = 402, message = "No valid license found")
    })
    @AuditEvent(type = "report:report_access:email")
    public Response sendReport(@Context SearchUser searchUser,
                               @ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId) throws NotFoundException {
        // A GET that triggers a one-time generation and delivery of the report; 200 is returned
        // once the service call returns, and it carries no body.
        this.reportService.runOneTimeReportGeneration(searchUser, reportId);
        return Response.ok().build();
    }

    @POST
    @ApiOperation(value = "Create a report.")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Logo data URL is not valid."),
            @ApiResponse(code = 400, message = "Logo is too large."),
            @ApiResponse(code = 402, message = "No valid license found"),
            @ApiResponse(code = 404, message = "One or more widgets not found.")
    })
    @AuditEvent(type = "report:report:create")
    public Response create(@ApiParam(name = "JSON body", required = true) UnwrappedCreateEntityRequest<ReportRequest> unwrappedReportRequest,
                           @Context SearchUser searchUser) throws NotFoundException {
        // Splits the request into the report payload and an optional share request, which is
        // handled only after the report has been created.
        ReportRequest reportRequest = unwrappedReportRequest.getEntity();
        final ReportConfiguration report = this.reportService.create(searchUser, reportRequest);
        // Builds the Location header from the path of the get method, filled with the new report's
        // id, so it points at reports/{id}.
        final URI reportUri = getUriBuilderToSelf().path(ReportResource.class).path(ReportResource.class, "get").build(report.id());

        // Apply the requested entity shares to the new report
        unwrappedReportRequest.getShareRequest()
                .ifPresent(shareRequest -> entitySharesService.updateEntityShares(
                        GRNTypes.REPORT,
                        report.id(),
                        shareRequest,
                        searchUser.getUser()
                ));

        // Answers 201 Created with the Location URI and the stored configuration as the body.
        return Response.created(reportUri).entity(report).build();
    }

    @PUT
    @Path("/{reportId}")
    @ApiOperation(value = "Update a report.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found."),
            @ApiResponse(code = 404, message = "One or more widgets not found.")})
    @AuditEvent(type = "report:report:update")
    public ReportResponse update(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                 @ApiParam(name = "JSON body", required = true) ReportRequest reportRequest,
                                 @Context SearchUser searchUser) throws NotFoundException {
        // Replaces the report's settings with the request and returns the updated report.
        return this.reportService.updateReport(searchUser, reportId, reportRequest);
    }

    @PUT
    @Path("/{reportId}/positions")
    @ApiOperation(value = "Update widget positions of a report.")
    @NoAuditEvent("Only the widget order is affected, no change to the system.")
    public ReportResponse updatePositions(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                          @ApiParam(name = "JSON body", required = true) ReportPositionsRequest reportPositionsRequest,
                                          @Context SearchUser searchUser) throws NotFoundException {
        // Changes only the order and position of widgets, which is why the call is not audited.
        return this.reportService.updatePositions(searchUser, reportId, reportPositionsRequest);
    }


    @PUT
    @Path("/{reportId}/delivery")
    @ApiOperation(value = "Update report delivery.")
    @AuditEvent(type = "report:report:update")
    public ReportResponse updateDelivery(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                         @ApiParam(name = "JSON body", required = true) ReportDeliveryRequest reportDeliveryRequest,
                                         @Context SearchUser searchUser) throws NotFoundException {
        // Delivery settings are updated separately from the rest of the report, but they are
        // audited under the same update event type.
        return this.reportService.updateDelivery(searchUser, reportId, reportDeliveryRequest);
    }

    @DELETE
    @Path("/{reportId}")
    @ApiOperation(value = "Delete a report and all its widgets.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Report not found.")
    })
    @AuditEvent(type = "report:report:delete")
    public void delete(@ApiParam(name = "reportId", required = true) @PathParam("reportId") String reportId, @Context SearchUser searchUser) throws NotFoundException {
        // Returns nothing, so a successful delete answers with no content, while a missing report
        // propagates as NotFoundException.
        this.reportService.delete(searchUser, reportId);
    }
}
