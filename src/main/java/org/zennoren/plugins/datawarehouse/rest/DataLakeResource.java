/*
 * REST endpoints under data_warehouse for listing data lake archives and streams, reading and
 * changing per-stream archiving configuration, scheduling optimize, retrieval and deletion jobs,
 * estimating retrieval size and reporting job progress. Most handlers first check a per-stream
 * permission, then hand the work to one of the three injected services. Stream checks come in two
 * styles: some reject the whole request with 403 when any id is not permitted, and others quietly
 * drop unpermitted ids through streamPermissionPredicate. The job endpoints only schedule work and
 * answer 202 Accepted without waiting for the job to finish.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataLakeEstimationService;
import org.zennoren.plugins.datawarehouse.DataLakeJobProgress;
import org.zennoren.plugins.datawarehouse.DataLakeService;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeMessage;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.MultipleMessagesRetrievalRequest;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class-level RequiresAuthentication applies to every endpoint. A method-level RequiresPermissions
 * adds a global permission on top of the per-stream checks done inside the method bodies.
 */
@Api(value = "DataLake", description = "Manage Data Lake", tags = { "cloud" })
@Path("data_warehouse")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeResource extends RestResource implements PluginRestResource {

    // Used only to record failures to schedule a retrieval before they are turned into a 500
    // response.
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeResource.class);

    // Archive listing, job scheduling, cancellation, progress and filterable fields go through
    // dataLakeService. Size estimates use dataLakeEstimationService, and per-stream configuration
    // reads and writes use dataLakeConfigurationService.
    private final DataLakeService dataLakeService;
    private final DataLakeEstimationService dataLakeEstimationService;
    private final DataLakeConfigurationService dataLakeConfigurationService;

    @Inject
    public DataLakeResource(DataLakeService dataLakeService,
                            DataLakeEstimationService dataLakeEstimationService,
                            DataLakeConfigurationService dataLakeConfigurationService) {
        this.dataLakeService = dataLakeService;
        this.dataLakeEstimationService = dataLakeEstimationService;
        this.dataLakeConfigurationService = dataLakeConfigurationService;
    }

    // This method filters nothing itself; it hands the service a stream-read predicate, and the
    // service decides which archives appear in the page.
    @GET
    @ApiOperation(value = "Returns all archives")
    @RequiresPermissions("data_lake:read")
    public PageListResponse<DataLakeArchive> getArchives(@ApiParam(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataLakeService.getArchives(streamPermissionPredicate("streams:read"), paginationParams);
    }

    // Visibility is delegated the same way as in getArchives: the stream-read predicate goes to
    // the service together with the paging parameters.
    @GET
    @ApiOperation(value = "Returns all Data Lake streams")
    @Path("/stream")
    public PageListResponse<DataLakeStream> getDataLakeStreams(@ApiParam(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataLakeService.getArchiveStreams(streamPermissionPredicate("streams:read"), paginationParams);
    }

    public record GetStreamConfigsRequest(List<String> streamIds) {}

    @POST
    @Path("stream/config")
    @ApiOperation(value = "Get Data Lake configurations for given stream ids")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions("data_lake:read")
    public List<DataLakeArchivingConfiguration> getStreamConfigs(@ApiParam(name = "streamId", required = true) @NotNull GetStreamConfigsRequest request) {
        // All-or-nothing: a single unreadable id rejects the whole request with 403 before any
        // lookup. For ids ["a","b"] where only "a" is readable, nothing is returned.
        for (String streamId : request.streamIds()) {
            if (!isPermitted("streams:read", streamId)) {
                throw new ForbiddenException("Not allowed to read Data Lake configuration for streamId: " + streamId);
            }
        }

        return dataLakeConfigurationService.getByStreamIds(request.streamIds());
    }

    @POST
    @Path("stream/config/enable")
    @ApiOperation("Set enabled status for a list of configuration ids")
    @AuditEvent(type = "data_lake:stream_config:update")
    @RequiresPermissions("data_lake_config:update")
    public void toggleConfigEnableStatus(@ApiParam(name = "enable", defaultValue = "{\"stream_ids\": [], \"enabled\": true}", required = true) @NotNull DataLakeConfigEnableRequest enabledRequest) {
        // The edit predicate is passed through rather than checked here, so the service decides
        // which of the requested streams actually get toggled.
        dataLakeConfigurationService.enable(streamPermissionPredicate("streams:edit"), enabledRequest);
    }

    @POST
    @Path("stream/{streamId}/retention_time")
    @ApiOperation(value = "Overwrites the global retention configuration for a specific stream")
    @AuditEvent(type = "data_lake:stream_config:update")
    @RequiresPermissions("data_lake_config:update")
    public void setArchiveRetentionTime(@ApiParam(name = "streamId") @PathParam("streamId") String streamId,
                                        @ApiParam(name = "retention_time_change_request") RetentionTimeChangeRequest retentionTimeChangeRequest) {
        // Edit rights, not just read rights, are needed on the specific stream before its
        // retention is overridden.
        if (!isPermitted("streams:edit", streamId)) {
            throw new ForbiddenException("Not allowed to update Data Lake retention time settings for streamId " + streamId);
        }
        dataLakeConfigurationService.setArchiveRetentionTime(streamId, retentionTimeChangeRequest.retentionTime());
    }

    @GET
    @Path("stream/{streamId}/config")
    @ApiOperation("Get Data Lake configuration for a stream id")
    @RequiresPermissions("data_lake:read")
    public DataLakeArchivingConfiguration getStreamConfig(@ApiParam(name = "streamId") @PathParam("streamId") @NotNull String streamId) {
        // The permission check runs before the lookup, so an unreadable stream gets 403 whether or
        // not a configuration exists for it.
        if (!isPermitted("streams:read", streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake configuration for streamId: " + streamId);
        }

        // A readable stream with no stored configuration gets 404.
        return dataLakeConfigurationService.getByStreamId(streamId)
                .orElseThrow(() -> new NotFoundException("Data Lake configuration for " + streamId + " does not exist"));
    }

    // Request body for the batch status lookup.
    public record GetStreamStatusesRequest(List<String> streamIds) {}
    @POST
    @Path("stream/status")
    @NoAuditEvent("No data is changed.")
    @ApiOperation(value = "Get Data Lake enabled statuses for a list of stream ids")
    public List<StreamDataLakeStatus> getEnabledStreamStatuses(@ApiParam(name = "stream_ids", required = true) @NotNull GetStreamStatusesRequest request) {
        // Same all-or-nothing rule as getStreamConfigs: any unreadable id fails the whole request.
        for (String streamId : request.streamIds) {
            if (!isPermitted("streams:read", streamId)) {
                throw new ForbiddenException("Not allowed to read Data Lake enabled status for streamId: " + streamId);
            }
        }

        // Entries are built only from the configurations the service returns. The single-stream
        // endpoint below instead reports false when no configuration exists.
        return dataLakeConfigurationService.getByStreamIds(request.streamIds)
                .stream()
                .map(config -> new StreamDataLakeStatus(config.streamId(), config.enabled()))
                .toList();
    }

    @GET
    @Path("stream/{streamId}/status")
    @ApiOperation("Get Data Lake enabled status for a stream id")
    public StreamDataLakeStatus getEnabledStatus(@ApiParam(name = "streamId") @PathParam("streamId") @NotNull String streamId) {
        if (!isPermitted("streams:read", streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake enabled status for streamId: " + streamId);
        }
        // A missing configuration counts as disabled, so this endpoint answers with enabled=false
        // instead of 404.
        final boolean dataLakeEnabled = dataLakeConfigurationService.getByStreamId(streamId)
                .map(DataLakeArchivingConfiguration::enabled)
                .orElse(false);

        return new StreamDataLakeStatus(streamId, dataLakeEnabled);
    }

    @GET
    @Path("stream/{streamId}/archive")
    @ApiOperation("Get Data Lake archive for a stream id")
    @RequiresPermissions("data_lake:read")
    public DataLakeArchive getDataLakeArchive(@ApiParam(name = "streamId") @PathParam("streamId") @NotNull String streamId) {
        // Read permission on the stream is checked before the service is asked for the archive.
        if (!isPermitted("streams:read", streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake archive for streamId: " + streamId);
        }

        // A readable stream without an archive gets 404.
        return dataLakeService.getArchiveByStreamId(streamId)
                .orElseThrow(() -> new NotFoundException("Data Lake archive for " + streamId + " does not exist"));
    }

    // WILDCARD consumption lets clients POST with any content type or no body, since every input
    // arrives in the path or query string. The defaults of 0, 0 and "" are passed to the service
    // unchanged, and the service gives them their meaning.
    @POST
    @Path("stream/{streamId}/optimize/{action}")
    @ApiOperation("Optimize Data Lake files for the given stream.")
    @AuditEvent(type = "data_lake:job:optimize")
    @Consumes(MediaType.WILDCARD)
    public void optimize(@ApiParam(name = "streamId") @PathParam("streamId") @NotBlank String streamId,
                         @ApiParam(name = "action") @PathParam("action") @NotBlank String action,
                         @ApiParam(name = "target_file_size_bytes") @QueryParam("target_file_size_bytes") @DefaultValue("0") long targetFileSizeBytes,
                         @ApiParam(name = "retain_last_num_snapshots") @QueryParam("retain_last_num_snapshots") @DefaultValue("0") int retainLastNumSnapshots,
                         @ApiParam(name = "expire_snapshots_older_than") @QueryParam("expire_snapshots_older_than") @DefaultValue("") String expireSnapshotsOlderThan) {
        // Both permissions must hold for this stream instance; failing either one stops the
        // request before anything is scheduled.
        checkPermission("streams:edit", streamId);
        checkPermission("data_lake_archive:optimize", streamId);
        try {
            // The service reports problems through exceptions, and each is mapped to an HTTP
            // status below. IllegalStateException becomes 404 and IllegalArgumentException becomes
            // 400; other exceptions propagate unchanged.
            dataLakeService.scheduleDataOptimize(streamId, action, targetFileSizeBytes, retainLastNumSnapshots, expireSnapshotsOlderThan);
        } catch (IllegalStateException e) {
            throw new NotFoundException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @POST
    @Path("jobs/retrieve")
    @ApiOperation("Restores the requested Archives")
    @AuditEvent(type = "data_lake:job:restore")
    @RequiresPermissions("data_lake_archive:restore")
    @RequiresLicense(message = "Could not retrieve messages from data lake. A valid Enterprise license was not found.",
            subject = "/license/enterprise")
    public Response retrieve(@ApiParam(name = "retrieval_bulk_request", defaultValue = "{\"stream_ids\": [], \"inclusion_type\": \"BOTH\", \"field_filters\": [], \"operator\": \"AND\"}") RetrievalBulkRequest retrievalBulkRequest,
                             @ApiParam(name = "from") @QueryParam("from") String from,
                             @ApiParam(name = "to") @QueryParam("to") String to) {

        // Both bounds are required. Missing either one skips all other work and falls through to
        // the 400 in the else branch.
        if (from != null && to != null) {
            // Field filters and operator are optional in the body; absent values become no filters
            // and AND.
            Set<RetrievalFilter> retrievalFilters = retrievalBulkRequest.retrievalFieldFilters().orElse(Set.of());
            RetrievalFilter.Operator operator = retrievalBulkRequest.operator().orElse(RetrievalFilter.Operator.AND);
            // At most three filters are allowed. Four filters give 400 before any permission check
            // or timestamp parsing.
            if (retrievalFilters.size() > 3) {
                throw new BadRequestException("Only allowed to configure up to 3 filters");
            }
            // Streams the caller cannot read are silently dropped, not rejected. If none remain,
            // the empty set is still passed on to the service.
            Set<String> permittedStreamIds = retrievalBulkRequest.streamIds().stream()
                    .filter(streamPermissionPredicate("streams:read"))
                    .collect(Collectors.toSet());
            // DateTimeParseException must be caught before the generic Exception clause. Any other
            // failure, including one from the filter factory or the scheduler, is logged and
            // returned as a 500 that carries the stream ids and the cause.
            try {
                // Instant.parse expects ISO-8601 instants such as 2020-01-01T00:00:00Z; other
                // formats land in the 400 branch.
                Instant fromInstant = Instant.parse(from);
                Instant toInstant = Instant.parse(to);
                DataLakeFilter dataLakehouseFilter = DataLakeFilterFactory.create(fromInstant, toInstant, retrievalBulkRequest.inclusionType(), retrievalFilters, operator);
                dataLakeService.scheduleArchiveRetrieval(permittedStreamIds, dataLakehouseFilter);
            } catch (DateTimeParseException e) {
                throw new BadRequestException("Parsing from/to timestamps failed", e);
            } catch (Exception e) {
                LOG.warn("Failed to schedule archive retrieve for stream IDs: {}", permittedStreamIds, e);
                throw new InternalServerErrorException(StringUtils.f("Failed to schedule archive retrieve for stream IDs %s: %s", permittedStreamIds, e.getMessage()), e);
            }

            // 202 means the retrieval job was scheduled, not that it has run.
            return Response.accepted().build();
        } else {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }
    }

    @POST
    @Path("jobs/retrieve_messages_by_id")
    @ApiOperation("Restores the messages requested")
    @AuditEvent(type = "data_lake:job:restore")
    @RequiresPermissions("data_lake_archive:restore")
    @RequiresLicense(message = "Could not retrieve messages from data lake. A valid Enterprise license was not found.",
            subject = "/license/enterprise")
    public Response retrieve(@ApiParam(name = "request") MultipleMessagesRetrievalRequest request) {
        // Only one stream is involved, so an unreadable stream is rejected outright instead of
        // being filtered out.
        checkPermission("streams:read", request.streamId());
        // Each requested message becomes an "id" filter, and they are OR-combined further down, so
        // a record matches if it has any of the ids. The three-filter limit of the bulk endpoint
        // does not apply here.
        Set<RetrievalFilter> retrievalFilters = request.messages().stream()
                .map(m -> new RetrievalFilter("id", m.id()))
                .collect(Collectors.toSet());
        Set<String> permittedStreamIds = Set.of(request.streamId());

        // restrict the retrieval to the time range spanned by the requested messages
        DateTime min = request.messages().stream().map(DataLakeMessage::timestamp).min(DateTimeComparator.getInstance()).orElseThrow();
        // With an empty message list, orElseThrow raises NoSuchElementException. This happens
        // before the try block, so it is not turned into the 500 below. For messages stamped 10:00
        // and 10:05, min is 10:00 and max is 10:05.
        DateTime max = request.messages().stream().map(DataLakeMessage::timestamp).max(DateTimeComparator.getInstance()).orElseThrow();
        try {
            // The Joda timestamps are converted to java.time Instants through epoch milliseconds,
            // which keeps millisecond precision.
            Instant fromInstant = Instant.ofEpochMilli(min.getMillis());
            Instant toInstant = Instant.ofEpochMilli(max.getMillis());
            // Inclusion type and operator are fixed here rather than taken from the request,
            // unlike the bulk retrieve endpoint.
            DataLakeFilter dataLakehouseFilter = DataLakeFilterFactory.create(fromInstant, toInstant, IcebergFilter.InclusionType.BOTH, retrievalFilters, RetrievalFilter.Operator.OR);
            dataLakeService.scheduleArchiveRetrieval(permittedStreamIds, dataLakehouseFilter);
        } catch (Exception e) {
            LOG.warn("Failed to schedule archive retrieve for stream IDs: {}", permittedStreamIds, e);
            throw new InternalServerErrorException(StringUtils.f("Failed to schedule archive retrieve for stream IDs %s: %s", permittedStreamIds, e.getMessage()), e);
        }

        return Response.accepted().build();
    }

    @DELETE
    @Path("jobs/{jobId}")
    @ApiOperation("Cancel specified Data Lake job")
    @RequiresPermissions("data_lake_archive:restore")
    @Produces(MediaType.APPLICATION_JSON)
    @AuditEvent(type = "data_lake:trigger:cancel")
    public Response cancel(@ApiParam(name = "jobId", required = true) @PathParam("jobId") String jobTriggerId) {
        // Only the global restore permission guards cancellation; the job id is not checked
        // against any stream permission.
        dataLakeService.cancelJob(jobTriggerId);
        return Response.accepted().build();
    }

    @POST
    @Path("size_estimate")
    @ApiOperation("Get an archive estimate overview for a list of streams")
    @RequiresPermissions("data_lake_archive:restore")
    @NoAuditEvent("No data is changed")
    public SizeEstimatesOverview restoreEstimate(@ApiParam(name = "stream_ids", required = true) @QueryParam("stream_ids") List<String> streamIds,
                                                 @ApiParam(name = "from", required = true) @QueryParam("from") String from,
                                                 @ApiParam(name = "to", required = true) @QueryParam("to") String to,
                                                 @ApiParam(name = "inclusion_type") @QueryParam("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType,
                                                 @ApiParam(name = "field_filters") Optional<Set<RetrievalFilter>> retrievalFieldFilters,
                                                 @ApiParam(name = "operator") @QueryParam("operator") @DefaultValue("AND") RetrievalFilter.Operator operator) throws NotFoundException {
        // A blank from or to, or a null or empty stream id list, gives 400 before any parsing.
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(from, to) || streamIds == null || streamIds.isEmpty()) {
            throw new BadRequestException("Missing required query parameters <stream_id>, <from>, or <to>");
        }
        // Unlike retrieve, this endpoint puts no cap on the number of field filters.
        final Set<RetrievalFilter> retrievalFilters = retrievalFieldFilters.orElse(Set.of());

        try {
            // The ids are run through splitByComma and then filtered by read permission;
            // unreadable streams are dropped from the estimate without an error.
            Set<String> permittedStreamIds = StringUtils.splitByComma(streamIds)
                    .stream()
                    .filter(streamPermissionPredicate("streams:read"))
                    .collect(Collectors.toSet());

            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);

            final DataLakeFilter dataLakeFilter = DataLakeFilterFactory.create(
                    fromInstant,
                    toInstant,
                    inclusionType,
                    retrievalFilters,
                    operator);

            return dataLakeEstimationService.estimateSize(permittedStreamIds, dataLakeFilter);
        } catch (DateTimeParseException e) {
            throw new BadRequestException(StringUtils.f("Invalid date format given for <from> or <to>: %s", e.getLocalizedMessage()));
        }
    }

    @GET
    @Path("jobs/progress")
    @ApiOperation("Get archive progress")
    @RequiresPermissions("data_lake_archive:restore")
    public Map<String, Object> progress() {
        // null is passed where the per-stream overload passes a stream id. A job is kept if the
        // caller can read any one of its streams, or holds the unscoped streams:read permission. A
        // job on streams [a,b] is visible to a caller who can read only b.
        final List<DataLakeJobProgress> progress = dataLakeService.getProgress(null).stream()
                .filter(jobProgress -> jobProgress.streamIds().stream().anyMatch(streamPermissionPredicate("streams:read")) || isPermitted("streams:read"))
                .toList();
        // in_progress counts only the jobs left after permission filtering, so it always equals
        // the size of the progress list.
        return Map.of("in_progress", progress.size(), "progress", progress);
    }

    @GET
    @Path("jobs/progress/{streamId}")
    @ApiOperation("Get job progresses for a specific stream id")
    @RequiresPermissions("data_lake_archive:restore")
    public Map<String, Object> progress(@ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId) {
        // Read permission on this one stream is required; the service's result is then returned
        // without per-job filtering.
        checkPermission("streams:read", streamId);
        final List<DataLakeJobProgress> progress = dataLakeService.getProgress(streamId);
        return Map.of("in_progress", progress.size(), "progress", progress);
    }

    @POST
    @Path("jobs/delete")
    @ApiOperation("Delete data from the requested Archives")
    @AuditEvent(type = "data_lake:job:delete")
    @RequiresPermissions("data_lake_archive:delete")
    public Response delete(@ApiParam(name = "stream_ids", defaultValue = "{ \"stream_ids\": [] }") DataLakeDeletionBulkRequest archiveDeletionBulkRequest,
                           @ApiParam(name = "from") @QueryParam("from") String from,
                           @ApiParam(name = "to") @QueryParam("to") String to,
                           @ApiParam(name = "full_delete") @QueryParam("full_delete") boolean fullDelete,
                           @ApiParam(name = "wipe_restores") @QueryParam("wipe_restores") boolean wipeRestores) {
        // A partial delete needs both bounds, while a full delete ignores them.
        // from=2020-01-01T00:00:00Z with no to and full_delete=false gives 400.
        if (!fullDelete && (org.apache.commons.lang3.StringUtils.isBlank(from) || org.apache.commons.lang3.StringUtils.isBlank(to))) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // wipe_restores=true without full_delete=true gives 400.
        if (wipeRestores && !fullDelete) {
            throw new BadRequestException("wipe_restores only works in combination with full_delete");
        }

        // For a full delete both instants stay null, and the service gets nulls as its time range.
        Instant fromInstant = null;
        Instant toInstant = null;
        if (!fullDelete) {
            fromInstant = Instant.parse(from);
            toInstant = Instant.parse(to);
        }
        // Edit permission is required per stream, and streams without it are quietly left out.
        List<String> permittedStreamIds = archiveDeletionBulkRequest.streamIds().stream()
                .filter(streamPermissionPredicate("streams:edit"))
                .toList();
        // When no stream survives the filter, nothing is scheduled, yet the response is still 202.
        if (!permittedStreamIds.isEmpty()) {
            dataLakeService.scheduleArchiveDeletions(permittedStreamIds, fromInstant, toInstant, fullDelete, wipeRestores);
        }

        return Response.accepted().build();
    }

    @DELETE
    @Path("/archive/{streamId}/retrieved/{restoredOperationId}")
    @ApiOperation("Delete retrieved Archive")
    @AuditEvent(type = "data_lake:restored_archive:delete")
    @RequiresPermissions("data_lake_archive:delete")
    public Response deleteRestoredArchive(@ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId,
                                          @ApiParam(name = "restoredOperationId", required = true) @PathParam("restoredOperationId") String restoredOperationId) {
        // Edit rights on the stream are required before one restored retrieval, named by its
        // operation id, is removed; the reply is 204 with no body.
        checkPermission("streams:edit", streamId);
        dataLakeService.deleteRestoredArchive(streamId, restoredOperationId);
        return Response.noContent().build();
    }

    // Builds a per-stream check that runs isPermitted for the given permission against each stream
    // id at the moment the predicate is evaluated.
    private Predicate<String> streamPermissionPredicate(String streamPermission) {
        return streamId -> isPermitted(streamPermission, streamId);
    }

    @GET
    @Path("/filterable_fields")
    @ApiOperation("Returns all filterable fields in an archive")
    public List<FilterTypeInfo> filterableFields() {
        // The field list comes straight from the service, with no per-stream permission filtering.
        return dataLakeService.getFilterableFields();
    }
}
