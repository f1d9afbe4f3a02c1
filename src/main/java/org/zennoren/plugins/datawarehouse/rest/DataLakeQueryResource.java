/*
 * Serves REST endpoints under data_warehouse/query that let an authenticated user inspect or reset
 * their latest data lake search job and read one message from the data lake. The job endpoints
 * look up state in SearchJobStateService, either by job id or by the calling user's username, and
 * turn an empty result into a 404 NotFoundException. Resetting also asks SearchJobService to
 * cancel the previous job when it was still running. The single-message endpoint checks stream
 * read permission first and only then hands the request to the Iceberg table scan query service.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.jobs.SearchJobExecutionState;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.SearchJobDTO;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The class-level annotations apply to every endpoint below: each one needs an authenticated
 * caller and returns JSON.
 */
@Api(value = "DataLake/Query", description = "Query Data Lake", tags = {"cloud"})
@Path("data_warehouse/query")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeQueryResource extends RestResource implements PluginRestResource {

    // Source of per-user and per-job search state; every GET endpoint reads or resets through it.
    private final SearchJobStateService searchJobStateService;
    // Used only to cancel a running job during a reset.
    private final SearchJobService searchJobService;
    // Runs the single-message lookup against the data lake.
    private final DataLakeNativeIcebergTableScanQueryService icebergNativeDataLakeQueryService;

    @Inject
    public DataLakeQueryResource(final SearchJobStateService searchJobStateService,
                                 final SearchJobService searchJobService,
                                 final DataLakeNativeIcebergTableScanQueryService dataLakeQueryService) {
        this.searchJobStateService = searchJobStateService;
        this.searchJobService = searchJobService;
        this.icebergNativeDataLakeQueryService = dataLakeQueryService;
    }

    // Takes the user's latest job state and rebuilds it with a paged result. The state is turned
    // into a DTO, which is asked to limit its results to page and perPage (1 and 500 by default).
    // The first value of the resulting map then replaces the state's result. If that map is empty,
    // the stored result is kept as it was. Any further entries in the map are dropped.
    @ApiOperation(value = "Get active (latest) data lake query job for the user")
    @ApiResponses(@ApiResponse(code = 404, message = "Active (latest) data lake query job for the user was not found"))
    @GET
    @Path("active_query")
    public SearchJobState activeQuery(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") final int page,
                                      @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("500") final int perPage,
                                      @Context SearchUser searchUser) {
        final String userName = searchUser.username();
        return searchJobStateService.getLatestForUser(userName)
                .map(it -> it.toBuilder()
                        .result(SearchJobDTO.fromSearchJobState(it)
                                .withResultsLimitedTo(page, perPage)
                                .results()
                                .values()
                                .stream()
                                .findFirst()
                                .orElse(it.result()))
                        .build())
                .orElseThrow(() -> new NotFoundException("No active query for user : " + userName));
    }

    // Looks up a job by its path id and returns only its execution state. An unknown id becomes a
    // 404.
    @ApiOperation(value = "Get execution state (a.k.a. simplified state) of a given search job")
    @ApiResponses(@ApiResponse(code = 404, message = "Search job was not found"))
    @GET
    @Path("search_job_execution_state/{job_id}")
    public SearchJobExecutionState searchJobExecutionState(@ApiParam(name = "job_id") @PathParam("job_id") final String jobId) {
        return searchJobStateService.getExecutionState(jobId)
                .orElseThrow(() -> new NotFoundException("Could not find search job with ID " + " : " + jobId));
    }

    // Overloads the method above by parameter list. It is keyed by the caller's username instead
    // of a job id, so it always refers to that user's latest job.
    @ApiOperation(value = "Get execution state (a.k.a. simplified state) of an active job for a user")
    @ApiResponses(@ApiResponse(code = 404, message = "Search job was not found"))
    @GET
    @Path("active_search_job_execution_state")
    public SearchJobExecutionState searchJobExecutionState(@Context final SearchUser searchUser) {
        return searchJobStateService.getExecutionStateForLatestUserJob(searchUser.username())
                .orElseThrow(() -> new NotFoundException("Could not find the active search job for the user : " + searchUser.username()));
    }

    // The reset happens first, and resetLatestForUser returns the state as it was before. So the
    // 404 means there was nothing to reset.
    @ApiOperation(value = "Reset active (latest) data lake query job for the user")
    @ApiResponses(@ApiResponse(code = 404, message = "Active (latest) data lake query job for the user was not found, nothing to reset"))
    @GET
    @Path("reset_active_query")
    public Response resetActiveQuery(@Context final SearchUser searchUser) {
        final String userName = searchUser.username();
        final Optional<SearchJobState> previousState = searchJobStateService.resetLatestForUser(userName);
        if (previousState.isEmpty()) {
            throw new NotFoundException(String.format(Locale.ENGLISH,
                    "Active (latest) data lake query job for the user %s was not found, nothing to reset", userName));
        }
        // Only a RUNNING job is cancelled; a job in any other status is just reset. The cancel
        // call uses the previous state's id, because the reset has already happened.
        if (previousState.get().status() == SearchJobStatus.RUNNING) {
            searchJobService.cancel(previousState.get().id(), searchUser);
        }
        // Replies 202 Accepted with no body.
        return Response.accepted().build();
    }

    // Besides authentication, this endpoint needs an enterprise license through RequiresLicense.
    // The throws clause uses the graylog2 checked NotFoundException, not the jakarta one thrown by
    // the other endpoints.
    @ApiOperation(value = "Retrieve a single message with all fields extracted from the DataLake")
    @ApiResponses(@ApiResponse(code = 403, message = "User not permitted to read provided stream data"))
    @RequiresLicense(message = "Could not retrieve message from data lake. A valid Enterprise license was not found.",
            subject = "/license/enterprise")
    @POST
    @Path("single_message")
    @NoAuditEvent("This is not changing any data")
    public DataLakeQueryResult singleMessageQuery(@ApiParam(name = "request") final SingleMessageQueryRequest request) throws org.graylog2.database.NotFoundException {
        // Read permission on the request's stream is checked before any query runs. A denied check
        // gives the 403 declared above.
        checkPermission("streams:read", request.streamId());
        return icebergNativeDataLakeQueryService.query(request);
    }

}
