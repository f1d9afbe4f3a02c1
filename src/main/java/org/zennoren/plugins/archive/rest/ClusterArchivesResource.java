/*
 * Exposes the cluster-wide archive REST endpoints under cluster/archives and routes each of them
 * through requestOnLeader, using the Retrofit interface RemoteArchiveInterface. Each endpoint
 * method builds a lambda that picks one remote call and fills in the request's parameters. The
 * shared helper callLeaderAndRespond then turns the remote answer into a JAX-RS Response. No state
 * is kept here: the inherited ProxiedResource receives the headers, node service, remote interface
 * provider and executor passed to the constructor. Shiro annotations check permissions per method,
 * on top of the class-wide authentication requirement.
 */
package org.zennoren.plugins.archive.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.job.IndexAction;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.cluster.NodeService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RemoteInterfaceProvider;
import org.graylog2.shared.rest.resources.ProxiedResource;

import retrofit2.Call;

@Api(value = "Archive/Cluster/Archives", description = "Manage cluster wide index archives", tags = "cloud")
@Path("cluster/archives")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ClusterArchivesResource extends ProxiedResource implements PluginRestResource {

    /**
     * The container injects this constructor with the current request's HttpHeaders and the
     * executor bound under the name proxiedRequestsExecutorService. All four collaborators go to
     * ProxiedResource, in a different argument order than they arrive here.
     */
    @Inject
    public ClusterArchivesResource(NodeService nodeService, RemoteInterfaceProvider remoteInterfaceProvider, @Context HttpHeaders httpHeaders, @Named("proxiedRequestsExecutorService") ExecutorService executorService) {
        super(httpHeaders, nodeService, remoteInterfaceProvider, executorService);
    }

    @GET
    @ApiOperation("Returns all existing archives")
    @RequiresPermissions("archive:read")
    @Timed
    public Response all() throws IOException {
        // A method reference works here because all takes no arguments besides the receiver, so it
        // fits Function<RemoteArchiveInterface, Call<T>> directly.
        return callLeaderAndRespond(RemoteArchiveInterface::all);
    }

    @GET
    @ApiOperation("Returns all existing archives for the given backend")
    @RequiresPermissions("archive:read")
    @Path("backend/{backendId}")
    @Timed
    public Response allForBackend(@ApiParam(name = "backendId") @PathParam("backendId") @NotBlank String backendId) throws IOException {
        // The @NotBlank constraint on backendId rejects a blank path segment before this body
        // runs, so the remote call is never built with an empty backend id.
        return callLeaderAndRespond(remote -> remote.allForBackend(backendId));
    }

    @GET
    @Path("/catalog")
    @ApiOperation("Returns the matching archives from the catalog")
    @RequiresPermissions("archive:read")
    @Timed
    public Response catalog(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                            @ApiParam(name = "sort", value = "The field to sort the result on", required = true,
                                    allowableValues = "created_at, index_name, document_count") @DefaultValue("created_at") @QueryParam("sort") String sort,
                            @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc") @DefaultValue("desc") @QueryParam("order") String order,
                            @ApiParam(name = "query") @QueryParam("query") String query) throws IOException {

        // With no query parameters this requests page 1 of 50 entries, sorted by created_at in
        // desc order. Query has no default, so an absent query reaches the remote call as null.
        // The sort and order values are forwarded as text without being checked against the listed
        // allowable values, which only feed the API docs.
        return callLeaderAndRespond(remote -> remote.catalog(page, perPage, sort, order, query));
    }

    @GET
    @Path("/catalog/export/{exportType}")
    @ApiOperation("Exports a list of certain archive attributes")
    @RequiresPermissions("archive:read")
    @Timed
    public Response exportFilenames(
            @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @ApiParam(name = "limit") @QueryParam("limit") @DefaultValue("10000") int limit,
            @ApiParam(name = "sort", value = "The field to sort the result on", required = true,
                    allowableValues = "created_at, index_name, document_count") @DefaultValue("created_at") @QueryParam("sort") String sort,
            @ApiParam(name = "exportType", required = true, value = "The attribute to be exported",
                    allowableValues = "filename") @DefaultValue("filename") @PathParam("exportType") String exportType
    ) throws IOException {
        // Defaults differ from the catalog endpoint: limit is 10000, and query has a default, so
        // it is never null here. exportType comes from the path and is passed first to the remote
        // call.
        return callLeaderAndRespond(remote -> remote.catalogExportFilenames(exportType, query, limit, sort));
    }

    @GET
    @Path("/catalog/{entryId}/available")
    @ApiOperation("Check the on-disk availability of the given catalog entry")
    public Response checkAvailability(@ApiParam(name = "entryId", required = true) @PathParam("entryId") String entryId) throws IOException {
        // entryId is forwarded unchanged, and the availability result and its status code come
        // back from the remote node.
        return callLeaderAndRespond(remote -> remote.catalogCheckAvailability(entryId));
    }

    @POST
    @Path("/catalog/rebuild")
    @ApiOperation("Rebuild the archive catalog from disk")
    @RequiresPermissions("archivecatalog:rebuild")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response rebuild() throws IOException {
        // The rebuild call takes no parameters, so a method reference is used, as in all().
        return callLeaderAndRespond(RemoteArchiveInterface::catalogRebuild);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{indexName}")
    @RequiresPermissions("archive:create")
    @ApiOperation("Archive the given index")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Archive job for given index already running"),
            @ApiResponse(code = 402, message = "Not archiving index because license is invalid")
    })
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response run(@ApiParam(name = "indexName", required = true) @PathParam("indexName") String indexName,
                        @ApiParam(name = "index_action", defaultValue = "NONE", allowableValues = "NONE, CLOSE, DELETE")
                        @QueryParam("index_action")
                        @DefaultValue("NONE") IndexAction indexAction) throws IOException {
        // JAX-RS has already converted the index_action text to an IndexAction, falling back to
        // NONE when the parameter is absent. The 400 and 402 codes documented above are not
        // produced in this class; callLeaderAndRespond copies whatever status the remote call
        // returns.
        return callLeaderAndRespond(remote -> remote.archiveIndex(indexName, indexAction));
    }

    @POST
    @Path("{archiveId}/restore")
    @RequiresPermissions("archive:restore")
    @ApiOperation("Restore the given archive")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response restore(@ApiParam(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) throws IOException {
        // This variant names no backend and sends only the archive id, unlike restoreFromBackend
        // below.
        return callLeaderAndRespond(remote -> remote.restoreIndex(archiveId));
    }


    @POST
    @Path("backend/{backendId}/{archiveId}/restore")
    @RequiresPermissions("archive:restore")
    @ApiOperation("Restore the given archive")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response restoreFromBackend(@ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                       @ApiParam(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) throws IOException {
        return callLeaderAndRespond(remote -> remote.restoreIndexFromBackend(backendId, archiveId));
    }

    @POST
    @Path("bulkrestore")
    @RequiresPermissions("archive:restore")
    @ApiOperation("Restore the given archives")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response bulkRestoreFromBackend(@ApiParam(name = "archives", required = true) ArchiveRestoreBulkRequest request) throws IOException {
        // The JSON body is bound to ArchiveRestoreBulkRequest and forwarded as a single remote
        // call rather than one call per archive.
        return callLeaderAndRespond(remote -> remote.bulkRestore(request));
    }

    @DELETE
    @Path("{archiveId}")
    @RequiresPermissions("archive:delete")
    @ApiOperation("Delete the archive for the given id")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response delete(@ApiParam(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) throws IOException {
        // Deletes by archive id alone; deleteByBackend is the variant scoped to one backend.
        return callLeaderAndRespond(remote -> remote.delete(archiveId));
    }

    @DELETE
    @Path("backend/{backendId}/{archiveId}")
    @RequiresPermissions("archive:delete")
    @ApiOperation("Delete the archive for the given backend and archive id")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response deleteByBackend(@ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                    @ApiParam(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) throws IOException {
        return callLeaderAndRespond(remote -> remote.deleteFromBackend(backendId, archiveId));
    }

    /**
     * Every endpoint goes through here. The function only builds a Retrofit Call on the remote
     * interface, and the inherited requestOnLeader is what sends it. ResponseType is the body type
     * that the chosen Call declares.
     */
    private <ResponseType> Response callLeaderAndRespond(Function<RemoteArchiveInterface, Call<ResponseType>> remoteInterfaceFunction) throws IOException {
        final NodeResponse<ResponseType> response = requestOnLeader(remoteInterfaceFunction, RemoteArchiveInterface.class);

        // The remote status code passes through as is, so an error status from the remote side
        // reaches the client with the same code. An IOException from the proxied request
        // propagates out of the endpoint method.
        return Response.status(response.code()).entity(response.body()).build();
    }
}
