/*
 * Serves the archive REST calls under "archives". Reads go to the catalog kept by the metadata
 * service. Writes go through a backend that ArchiveBackends resolves from a backend id, taken from
 * the archive config when archiving and from the catalog entry or request otherwise. Archiving has
 * the backend write the index under a freshly generated archive id, then reads the new catalog
 * entry back by backend and archive id. Deleting removes the backend's files before the catalog
 * entry. Restores are not run here: each becomes a one-time scheduler trigger of the shared
 * restore job definition.
 */
package org.zennoren.plugins.archive.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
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

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.types.ObjectId;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

/**
 * This node's archives, the calls ClusterArchivesResource sends to the leader through
 * RemoteArchiveInterface: the catalog, and archiving, restoring and deleting through the backend a
 * catalog entry names.
 */
@Api(value = "Archive/Archives", description = "Manage the index archives of this node", tags = "cloud")
@Path("archives")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ArchivesResource extends RestResource implements PluginRestResource {
    private final ArchiveMetadataService archiveMetadataService;
    /**
     * Resolves backend ids to backends as Optionals, so each caller picks its own error for an
     * unknown backend: 404, 400 or simply false.
     */
    private final ArchiveBackends archiveBackends;
    private final ArchiveConfigProvider archiveConfigProvider;
    private final ArchiveLicenseCheck archiveLicenseCheck;
    /**
     * Used to check that the index exists and to count its messages before archiving, and to close
     * or delete it afterwards.
     */
    private final Indices indices;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;

    @Inject
    public ArchivesResource(ArchiveMetadataService archiveMetadataService,
                            ArchiveBackends archiveBackends,
                            ArchiveConfigProvider archiveConfigProvider,
                            ArchiveLicenseCheck archiveLicenseCheck,
                            Indices indices,
                            DBJobDefinitionService jobDefinitionService,
                            DBJobTriggerService jobTriggerService) {
        this.archiveMetadataService = archiveMetadataService;
        this.archiveBackends = archiveBackends;
        this.archiveConfigProvider = archiveConfigProvider;
        this.archiveLicenseCheck = archiveLicenseCheck;
        this.indices = indices;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
    }

    @GET
    @ApiOperation("Returns all archives of the catalog")
    @RequiresPermissions("archive:read")
    @Timed
    public ArchiveList all() {
        // total is the size of the whole list returned, as ArchiveList.of computes it, so there is
        // no paging here.
        return ArchiveList.of(archiveMetadataService.all());
    }

    @GET
    @Path("backend/{backendId}")
    @ApiOperation("Returns the archives of the given backend")
    @RequiresPermissions("archive:read")
    @Timed
    public ArchiveList allForBackend(@ApiParam(name = "backendId") @PathParam("backendId") String backendId) {
        return ArchiveList.of(archiveMetadataService.allForBackend(backendId));
    }

    @GET
    @Path("catalog")
    @ApiOperation("Returns the matching archives from the catalog")
    @RequiresPermissions("archive:read")
    @Timed
    public PaginatedResponse<CatalogEntryDTO> catalog(@QueryParam("page") @DefaultValue("1") int page,
                                                      @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                      @QueryParam("sort") @DefaultValue(CatalogEntryDTO.FIELD_CREATED_AT) String sort,
                                                      @QueryParam("order") @DefaultValue("desc") String order,
                                                      @QueryParam("query") String query) {
        // Paging, sorting and filtering all happen in the metadata service; the defaults ask for
        // page 1 of 50 entries, sorted by creation time in descending order.
        return PaginatedResponse.create("archives", archiveMetadataService.catalog(page, perPage, sort, order, query));
    }

    @GET
    @Path("catalog/export/{exportType}")
    @ApiOperation("Exports the segment file names of the matching archives")
    @RequiresPermissions("archive:read")
    @Timed
    public FilenameExport catalogExportFilenames(@PathParam("exportType") String exportType,
                                                 @QueryParam("query") @DefaultValue("") String query,
                                                 @QueryParam("limit") @DefaultValue("10000") int limit,
                                                 @QueryParam("sort") @DefaultValue(CatalogEntryDTO.FIELD_CREATED_AT) String sort) {
        // The comparison is case-sensitive, so "Filename" or any other type is a 400.
        if (!"filename".equals(exportType)) {
            throw new BadRequestException("Unsupported export type <" + exportType + ">");
        }
        return new FilenameExport(archiveMetadataService.exportFilenames(query, limit, sort));
    }

    @GET
    @Path("catalog/{entryId}/available")
    @ApiOperation("Checks whether the metadata file of the catalog entry's archive is there")
    @RequiresPermissions("archive:read")
    public Availability catalogCheckAvailability(@PathParam("entryId") String entryId) throws IOException {
        // An unknown entry id is a 404, but an unknown backend is not an error.
        final CatalogEntryDTO entry = archiveMetadataService.get(entryId)
                .orElseThrow(() -> new NotFoundException("No catalog entry <" + entryId + ">"));
        final Optional<ArchiveBackend> backend = archiveBackends.get(entry.backendId());
        // The && short-circuits, so load runs only when the entry's backend is configured;
        // otherwise the answer is false. An IOException from load propagates.
        return new Availability(backend.isPresent() && backend.get().load(entry).isPresent());
    }

    @POST
    @Path("catalog/rebuild")
    @ApiOperation("Rebuilds the catalog from the metadata files of the file-system backends")
    @RequiresPermissions("archivecatalog:rebuild")
    @AuditEvent(type = "archive_catalog:rebuild")
    public void catalogRebuild() throws IOException {
        // Only file-system backends are scanned, and nothing is removed from the catalog first, so
        // entries whose metadata files are gone stay. An IOException from one backend stops the
        // loop, and the saves made before it are kept.
        for (ArchiveBackend backend : archiveBackends.fsBackends()) {
            for (IndexArchiveMetadata metadata : backend.loadAllMetadata()) {
                archiveMetadataService.save(DtoConverter.toDbDto(metadata, backend.id()));
            }
        }
    }

    /**
     * Archives the index into the backend the archive config names, then closes or deletes it as
     * asked.
     */
    @POST
    @Path("{indexName}")
    @ApiOperation("Archives the given index")
    @RequiresPermissions("archive:create")
    @AuditEvent(type = "archive:create")
    public CatalogEntryDTO archiveIndex(@PathParam("indexName") String indexName,
                                       @QueryParam("index_action") @DefaultValue("NONE") IndexAction indexAction) {
        // The license is checked first, so an invalid license gives 402 even for an index that
        // does not exist.
        if (!archiveLicenseCheck.isValid()) {
            throw new ClientErrorException("Not archiving index because license is invalid", Response.Status.PAYMENT_REQUIRED);
        }
        if (!indices.exists(indexName)) {
            throw new NotFoundException("No index <" + indexName + ">");
        }
        // The backend always comes from the current archive config, never from the request; a null
        // id or one ArchiveBackends does not know is a 400.
        final String backendId = archiveConfigProvider.get().backendId();
        final ArchiveBackend backend = Optional.ofNullable(backendId).flatMap(archiveBackends::get)
                .orElseThrow(() -> new BadRequestException("No archive backend <" + backendId + "> configured"));
        // The archive id is generated here, a 24-character ObjectId hex string, so the catalog
        // entry the backend writes can be found again below.
        final String archiveId = new ObjectId().toHexString();
        try {
            backend.createArchive(archiveId, indexName, Optional.empty(), backend.createProgressMonitor(indexName),
                    DateTime.now(DateTimeZone.UTC), indices.numberOfMessages(indexName), 1);
        } catch (ArchivingException e) {
            // Only ArchivingException becomes a 500; since the switch below is not reached, a
            // failed archive leaves the index open.
            throw new InternalServerErrorException("Unable to archive index <" + indexName + ">: " + e.getMessage(), e);
        }
        // Runs only after createArchive returned; with the default NONE the index is left as it
        // is.
        switch (indexAction) {
            case CLOSE -> indices.close(indexName);
            case DELETE -> indices.delete(indexName);
            case NONE -> {
            }
        }
        // The backend is expected to have saved the catalog entry. If it cannot be found, the
        // answer is a 500 even though the index may already be closed or deleted.
        return archiveMetadataService.findByBackendAndArchiveId(backend.id(), archiveId)
                .orElseThrow(() -> new InternalServerErrorException("Archive <" + archiveId + "> was not written"));
    }

    @POST
    @Path("{archiveId}/restore")
    @ApiOperation("Restores the given archive")
    @RequiresPermissions("archive:restore")
    @AuditEvent(type = "archive:restore")
    public RestoreJob restoreIndex(@PathParam("archiveId") String archiveId) {
        // Looks the entry up by archive id alone, whichever backend holds it; the restore then
        // uses the entry's backend.
        return scheduleRestore(findEntry(archiveId));
    }

    @POST
    @Path("backend/{backendId}/{archiveId}/restore")
    @ApiOperation("Restores the given archive of the given backend")
    @RequiresPermissions("archive:restore")
    @AuditEvent(type = "archive:restore")
    public RestoreJob restoreIndexFromBackend(@PathParam("backendId") String backendId, @PathParam("archiveId") String archiveId) {
        return scheduleRestore(findEntry(backendId, archiveId));
    }

    /**
     * Every archive is looked up before any restore starts, so an unknown one starts none.
     */
    @POST
    @Path("bulkrestore")
    @ApiOperation("Restores the given archives of the given backend")
    @RequiresPermissions("archive:restore")
    @AuditEvent(type = "archive:restore")
    public List<RestoreJob> bulkRestore(ArchiveRestoreBulkRequest request) {
        // A missing body or id list is a 400; an empty list schedules nothing and returns an empty
        // list.
        if (request == null || request.archiveIds() == null) {
            throw new BadRequestException("Missing archives");
        }
        // The first toList runs every lookup before the second stream schedules anything. For
        // example, ids [a, b, x] with x unknown give a 404 and create no triggers. Duplicate ids
        // are not merged and schedule one restore each.
        return request.archiveIds().stream()
                .map(archiveId -> findEntry(request.backendId(), archiveId))
                .toList().stream()
                .map(this::scheduleRestore)
                .toList();
    }

    @DELETE
    @Path("{archiveId}")
    @ApiOperation("Deletes the given archive")
    @RequiresPermissions("archive:delete")
    @AuditEvent(type = "archive:delete")
    public void delete(@PathParam("archiveId") String archiveId) {
        // Deletes through the backend recorded in the entry.
        final CatalogEntryDTO entry = findEntry(archiveId);
        deleteEntry(entry.backendId(), entry);
    }

    /**
     * The archive is looked up by its id alone, so one held by another backend is refused.
     */
    @DELETE
    @Path("backend/{backendId}/{archiveId}")
    @ApiOperation("Deletes the given archive of the given backend")
    @RequiresPermissions("archive:delete")
    @AuditEvent(type = "archive:delete")
    public void deleteFromBackend(@PathParam("backendId") String backendId, @PathParam("archiveId") String archiveId) {
        // When backend and id do not match as a pair, the entry found by id alone is still handed
        // to the requested backend in deleteEntry. An id unknown everywhere is a 404.
        final CatalogEntryDTO entry = archiveMetadataService.findByBackendAndArchiveId(backendId, archiveId)
                .orElseGet(() -> findEntry(archiveId));
        deleteEntry(backendId, entry);
    }

    /**
     * The backend's files go first and the catalog entry second, so a backend failure leaves the
     * entry in place and the delete can be sent again.
     */
    private void deleteEntry(String backendId, CatalogEntryDTO entry) {
        final ArchiveBackend backend = archiveBackends.get(backendId)
                .orElseThrow(() -> new NotFoundException("No archive backend <" + backendId + ">"));
        try {
            backend.deleteArchive(entry);
        } catch (IllegalArgumentException e) {
            // The backend's IllegalArgumentException becomes a 400 carrying its message; other
            // exceptions propagate unchanged.
            throw new BadRequestException(e.getMessage(), e);
        }
        // This runs after the backend has already deleted the files, so an entry without a
        // database id fails here with a NullPointerException.
        archiveMetadataService.delete(Objects.requireNonNull(entry.id()));
    }

    private CatalogEntryDTO findEntry(String archiveId) {
        return archiveMetadataService.findByArchiveId(archiveId)
                .orElseThrow(() -> new NotFoundException("No archive <" + archiveId + ">"));
    }

    private CatalogEntryDTO findEntry(String backendId, String archiveId) {
        return archiveMetadataService.findByBackendAndArchiveId(backendId, archiveId)
                .orElseThrow(() -> new NotFoundException("No archive <" + archiveId + "> in backend <" + backendId + ">"));
    }

    private RestoreJob scheduleRestore(CatalogEntryDTO entry) {
        // Every restore uses the definition findOrCreate returns for the same DEFINITION_INSTANCE;
        // only the trigger is new on each call.
        final JobDefinitionDto jobDefinition = jobDefinitionService.findOrCreate(ArchiveRestoreJob.DEFINITION_INSTANCE);
        // The trigger's data holds only the backend and archive ids, and its once schedule makes
        // the scheduler run the restore a single time instead of this request.
        final JobTriggerDto trigger = jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType(ArchiveRestoreJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .data(ArchiveRestoreJob.Data.create(entry.backendId(), entry.archiveId()))
                .schedule(OnceJobSchedule.create())
                .build());
        // jobId is the trigger's id, not the job definition's, so every restore gets its own.
        return new RestoreJob(trigger.id(), entry.backendId(), entry.archiveId());
    }

    /**
     * total always equals the list's size.
     */
    public record ArchiveList(long total, List<CatalogEntryDTO> archives) {
        static ArchiveList of(List<CatalogEntryDTO> archives) {
            return new ArchiveList(archives.size(), archives);
        }
    }

    public record FilenameExport(List<String> filenames) {
    }

    public record Availability(boolean available) {
    }

    /**
     * The scheduler trigger that restores the archive.
     */
    public record RestoreJob(String jobId, String backendId, String archiveId) {
    }
}
