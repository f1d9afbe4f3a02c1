/*
 * Manages security investigations: creating, editing, archiving and deleting them, keeping their
 * notes, and attaching or removing evidence in the form of searches, dashboards, events and logs.
 * Incoming values are checked by validateFieldValue against the status and priority stores and the
 * user and team services. Changes are written through the investigation database service, with
 * metrics recorded and assignment emails sent around the save. Evidence is checked against the
 * investigation index and the view summaries before it is stored, and new event and log messages
 * are then written to the investigation index. Read paths rebuild full details from the index,
 * views, users and assets, and the similarity methods compare field values between one piece of
 * evidence and the rest. A missing investigation raises NotFoundException, while invalid field
 * values mostly come back as a list of error strings instead of an exception.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventBacklogService;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.metrics.DwellTimeAction;
import org.zennoren.plugins.securityapp.investigations.metrics.InvestigationMetricsService;
import org.zennoren.plugins.securityapp.investigations.metrics.OpenAction;
import org.zennoren.plugins.securityapp.investigations.metrics.TimeToDetectAction;
import org.zennoren.plugins.securityapp.investigations.metrics.TimeToFirstResponseAction;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationFilterOptions;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationNotificationService;
import org.zennoren.plugins.securityapp.investigations.rest.BulkAddEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequests;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.EvidenceCounts;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationFilterOptionsRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.investigations.rest.NoteDetails;
import org.zennoren.plugins.securityapp.investigations.rest.SimilarEvidenceResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.securityapp.investigations.rest.ViewDetails;
import org.zennoren.plugins.securityapp.investigations.rest.export.InvestigationsExportRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryService;
import org.graylog2.database.PaginatedList;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own: every field is an injected service or a constant, plus the
 * query parser built once in the constructor, so all persistence goes through the injected
 * services.
 */
public class InvestigationService {
    /**
     * Field names left out of the similarity comparisons, along with any name starting with "gl2_"
     * (see isAllowedField).
     */
    private static final Set<String> DISALLOWED_FIELDS = Set.of("_id", "source");
    private final DBInvestigationService dbInvestigationService;
    private final DBPriorityService dbPriorityService;
    private final DBStatusService dbStatusService;
    private final ViewSummaryService viewSummaryService;
    private final SearchQueryParser searchQueryParser;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationIndexService indexService;
    private final ClusterConfigService clusterConfigService;
    private final InvestigationNotificationService notificationService;
    private final InvestigationMetricsService metricsService;
    private final AssetService assetService;
    private final EventBacklogService backlogService;
    private final EventsSearchService searchService;
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationService.class);
    /**
     * Lets the parser accept "id:<value>" terms and turn them into a query on the "_id" field
     * typed as an ObjectId; getValidViewIds and getViewDetails depend on this to look up views by
     * ID.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
            .build();
    /**
     * Display name shown in place of a note author's full name when the stored user ID no longer
     * loads a user.
     */
    private static final String DELETED_USER_NAME = "Non-Existent User";
    /**
     * Passed as the creator's user ID when an alert notification creates an investigation, so
     * notes written that way carry this string as createdBy; getNoteDetails checks for it before
     * doing any user lookup.
     */
    private static final String NOTIFICATION_USER_NAME = "Investigation Notification";

    @Inject
    public InvestigationService(DBInvestigationService dbInvestigationService,
                                ViewSummaryService viewSummaryService,
                                UserService userService,
                                TeamsService teamsService,
                                DBPriorityService dbPriorityService,
                                DBStatusService dbStatusService,
                                InvestigationIndexService indexService,
                                ClusterConfigService clusterConfigService,
                                InvestigationNotificationService notificationService,
                                InvestigationMetricsService metricsService,
                                AssetService assetService, EventBacklogService backlogService, EventsSearchService searchService) {
        this.dbInvestigationService = dbInvestigationService;
        this.viewSummaryService = viewSummaryService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.dbPriorityService = dbPriorityService;
        this.dbStatusService = dbStatusService;
        this.indexService = indexService;
        this.clusterConfigService = clusterConfigService;
        this.notificationService = notificationService;
        this.metricsService = metricsService;
        this.assetService = assetService;
        this.backlogService = backlogService;
        this.searchService = searchService;
        // The parser takes "id" as its default field, so a bare term with no "field:" prefix is
        // also matched against the view ID.
        this.searchQueryParser = new SearchQueryParser("id", SEARCH_FIELD_MAPPING);
    }

    /**
     * Checks every optional field before anything is written, so a bad assignee, priority or
     * status throws BadRequestException and nothing is stored. A null field skips its check and is
     * stored as null.
     */
    public Investigation createInvestigation(CreateInvestigationRequest request, String userId) {
        // The same instant is used for the note and for both createdAt and updatedAt;
        // recordFirstResponseForEdit relies on those two timestamps being equal until the first
        // change.
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        // Only a non-null note from the request becomes a first note, given a fresh ObjectId
        // string as its ID so editNote and deleteNote can find it later.
        List<Note> notes = new ArrayList<>();
        if (request.note() != null) {
            final Note note = Note.builder()
                    .id(new ObjectId().toString())
                    .createdAt(now)
                    .createdBy(userId)
                    .content(request.note())
                    .build();
            notes.add(note);
        }

        // assigned_to passes when the value loads either a user or a team, so one string can name
        // either kind of assignee.
        if (request.assignedTo() != null && !validateFieldValue("assigned_to", request.assignedTo())) {
            throw new BadRequestException("Unable to find user or team to assign investigation.");
        }
        if (request.priority() != null && !validateFieldValue("priority", request.priority())) {
            throw new BadRequestException(StringUtils.f("Unable to find priority '%s' to assign to investigation.", request.priority()));
        }
        if (request.status() != null && !validateFieldValue("status", request.status())) {
            throw new BadRequestException(StringUtils.f("Unable to find status '%s' to assign to investigation.", request.status()));
        }

        // Evidence sets start as empty mutable HashSets so later evidence and alert calls can
        // extend them.
        Investigation investigation = Investigation.builder()
                .archived(false)
                .name(request.name())
                .priority(request.priority())
                .status(request.status())
                .assignedTo(request.assignedTo())
                .createdAt(now)
                .updatedAt(now)
                .searches(new HashSet<>())
                .dashboards(new HashSet<>())
                .events(new HashSet<>())
                .logs(new HashSet<>())
                .notes(notes)
                .build();

        // The metric and the email use the saved instance, which carries whatever the database
        // service sets on save, such as the ID.
        final Investigation saved = dbInvestigationService.save(investigation);
        // The OpenAction metric is recorded only here, when the investigation is first created.
        metricsService.recordMetric(saved, Set.of(new OpenAction(saved)));
        notificationService.sendEmail(saved);

        return saved;
    }

    /**
     * Sorting is turned into a BSON sort through SortOrder, and the predicate is passed on so the
     * database service can drop rows the caller may not see.
     */
    public PaginatedResponse<InvestigationListItem> findPaginated(String query,
                                                                  DateTimeZone queryTimeZone,
                                                                  int page,
                                                                  int perPage,
                                                                  SortOrder order,
                                                                  String sort,
                                                                  Predicate<Investigation> filter) {
        LOG.debug("Query: {}", query);
        // Pagination and filtering happen in the database service; this method only changes the
        // element type of the page it gets back.
        final PaginatedList<Investigation> paginatedList = dbInvestigationService.findPaginated(query, queryTimeZone, page, perPage, order.toBsonSort(sort), filter);
        List<InvestigationListItem> listItems = paginatedList.delegate().stream()
                .map(this::mapInvestigationToListItem)
                .collect(Collectors.toList());
        // The total and grand total are copied from the database page; when the grand total is
        // absent it becomes 0. The page and perPage passed in are echoed back unchanged.
        final PaginatedList<InvestigationListItem> paginatedListItems = new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("investigations", paginatedListItems);
    }

    /**
     * Throws NotFoundException before any index or view lookup when the ID is unknown; the
     * similarity methods use this as their entry point too.
     */
    public InvestigationDetails getInvestigation(String id, Subject subject, SearchUser searchUser) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation."));
        return getInvestigationDetails(investigation, subject, searchUser);
    }

    /**
     * Edits an investigation with the name, priority, status, assignedTo and/or archived field from the request.
     *
     * @param id      the investigation's ID.
     * @param request an {@link UpdateInvestigationRequest} object containing one or more of a name,
     *                a priority, a status, an assignedTo and/or an archived field.
     * @return the validation errors; empty if the investigation was updated
     */
    public List<String> editInvestigation(String id, UpdateInvestigationRequest request) {
        // Each field is handled on its own: null keeps the stored value, and invalid values add to
        // the error list instead of throwing, so one request can report several problems at once.
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));
        String newName = investigation.name();
        List<String> errors = new ArrayList<>();
        // A blank name is reported as an error, unlike status and assignee, where a blank value
        // clears the field (see getValidatedValue).
        if (request.name() != null) {
            if (request.name().isBlank()) {
                errors.add("Investigation name cannot be blank.");
            } else {
                newName = request.name();
            }
        }
        // Priority 0 clears the priority to null; any other value has to exist in the priority
        // store.
        Integer newPriority = getValidatedPriorityValue(request.priority(), investigation.priority(), errors);
        String newStatus = getValidatedValue("status", request.status(), investigation.status(), errors);
        String existingAssignedTo = investigation.assignedTo();
        String newAssignedTo = getValidatedValue("assigned_to", request.assignedTo(), investigation.assignedTo(), errors);
        // archived has no validation step; a null in the request keeps the stored flag.
        boolean archived = request.archived() == null ? investigation.archived() : request.archived();

        // With even one error nothing is saved, no metric is recorded and no email goes out; the
        // caller only receives the error list.
        if (errors.isEmpty()) {
            // A copy taken before the changes lets the first-response and status-change metrics
            // compare the old state with the new one.
            final Investigation oldInvestigation = investigation.toBuilder().build();

            investigation = investigation.toBuilder()
                    .name(newName)
                    .priority(newPriority)
                    .status(newStatus)
                    .assignedTo(newAssignedTo)
                    .archived(archived)
                    .build();

            // saveWithUpdatedAt moves updatedAt on, so later edits no longer look like the first
            // response to recordFirstResponseForEdit.
            final Investigation saved = dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now(DateTimeZone.UTC));
            // Receives the copy from before the save, whose updatedAt is still the previous value,
            // so the check sees the state from before this edit.
            recordFirstResponseForEdit(oldInvestigation, investigation);
            metricsService.recordActionMetricForStatusChange(oldInvestigation, saved);

            // An email is sent only when the assignee actually changed and the new value is not
            // null. Re-sending the same assignee, or leaving the field out, sends nothing.
            if (!Objects.equals(existingAssignedTo, newAssignedTo) && newAssignedTo != null) {
                notificationService.sendEmail(investigation);
            }
        }
        return errors;
    }

    /**
     * Records a TimeToFirstResponseAction only while createdAt and updatedAt are still equal, as
     * createInvestigation leaves them. Example: created and last updated both at 10:00 gives a
     * metric on the next edit; if updatedAt is already 10:05, nothing is recorded.
     */
    private void recordFirstResponseForEdit(Investigation oldInvestigation, Investigation newInvestigation) {
        if (oldInvestigation.createdAt().compareTo(oldInvestigation.updatedAt()) == 0) {
            metricsService.recordMetric(newInvestigation, Set.of(new TimeToFirstResponseAction(newInvestigation)));
        }
    }

    /**
     * Edits an investigation with the priority field from the request.
     *
     * @param id       the investigation's ID.
     * @param priority Priority to be set.
     */
    public List<String> updatePriority(String id, Integer priority) {
        // Runs the same priority checks as editInvestigation, including 0 meaning clear, but saves
        // with plain save and records no metric or first-response action.
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));
        List<String> errors = new ArrayList<>();
        Integer newPriority = getValidatedPriorityValue(priority, investigation.priority(), errors);

        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .priority(newPriority)
                    .build();
            dbInvestigationService.save(investigation);
        }
        return errors;
    }

    /**
     * Retrieve IDs of investigations that have a given priority
     *
     * @param value Priority to search for
     * @return Stream of investigation IDs
     */
    public Stream<String> streamIdsWithPriority(Integer value) {
        // Each stored investigation with this priority becomes its ID only; the caller receives a
        // stream of strings.
        return dbInvestigationService.streamWithPriority(value).map(Investigation::id);
    }

    /**
     * Edits an investigation with the status field from the request.
     *
     * @param id     the investigation's ID.
     * @param status Status to be set.
     */
    public List<String> updateStatus(String id, String status) {
        // Runs the same status checks as editInvestigation: blank clears the status to "", and any
        // other value has to exist in the status store. Saves with plain save and records no
        // metrics.
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));
        List<String> errors = new ArrayList<>();
        String newStatus = getValidatedValue("status", status, investigation.status(), errors);

        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .status(newStatus)
                    .build();
            dbInvestigationService.save(investigation);
        }
        return errors;
    }

    /**
     * Goes through the bulk path, so a missing ID comes back as an error string instead of a
     * thrown NotFoundException.
     */
    public List<String> deleteInvestigation(String id) {
        return deleteInvestigations(List.of(id));
    }

    /**
     * Each ID is processed on its own; an exception for one ID, missing or a failed delete, adds
     * its message to the list and the loop carries on with the rest.
     */
    public List<String> deleteInvestigations(List<String> ids) {
        final List<String> errors = new ArrayList<>();

        ids.forEach((String id) -> {
            try {
                final Investigation investigation = dbInvestigationService.get(id)
                        .orElseThrow(() -> new NotFoundException(StringUtils.f("Unable to find investigation with ID %s to delete.", id)));
                dbInvestigationService.delete(investigation);
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });
        return errors;
    }

    /**
     * Adds a new note to the specified investigation.
     *
     * @param investigationId the investigation's ID.
     * @param note            the content of the note.
     * @return an {@link Investigation} with the new note
     */
    public Investigation addNewNote(String investigationId, String note, String userId) {
        // The new note gets a fresh ObjectId string as its ID and is appended to the end of the
        // note list.
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to add note."));
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        final Note newNote = Note.builder()
                .id(new ObjectId().toString())
                .createdBy(userId)
                .createdAt(now)
                .content(note)
                .build();

        // The note is added to the loaded investigation's own note list, which is then saved with
        // updatedAt set to now.
        investigation.notes().add(newNote);
        final Investigation newInvestigation = dbInvestigationService.saveWithUpdatedAt(investigation, now);
        // The loaded investigation, not the saved one, is passed as the old state, so the
        // first-response check uses the timestamps read from the database.
        recordFirstResponseForEdit(investigation, newInvestigation);
        return newInvestigation;
    }

    /**
     * Edits the specified note.
     *
     * @param investigationId the investigation's ID.
     * @param noteId          the note's ID.
     * @param content         the content of the new note.
     * @return an {@link Investigation} with the updated note
     */
    public Investigation editNote(String investigationId, String noteId, String content, String userId) {
        // Only the first note whose ID matches is edited; NotFoundException is thrown when none
        // matches.
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit note."));
        Note existingNote = investigation.notes().stream()
                .filter(note -> noteId.equals(note.id()))
                .findFirst().orElseThrow(() -> new NotFoundException("Unable to find note to edit"));

        // Removing the note and appending its replacement moves the edited note to the end of the
        // list; the ID stays the same, but createdBy and createdAt change to the editor and the
        // current time.
        investigation.notes().remove(existingNote);

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        investigation.notes().add(existingNote.toBuilder()
                .createdBy(userId)
                .createdAt(now)
                .content(content).build());
        return dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    public void deleteNote(String investigationId, String noteId) {
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to delete note."));
        // Removes every note with a matching ID; throws when none matched, so the investigation is
        // saved only when something was actually removed.
        final boolean removed = investigation.notes().removeIf(note -> note.id().equals(noteId));

        if (!removed) {
            throw new NotFoundException("Unable to find note to delete.");
        }

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Checks the investigation exists first so a bad ID throws NotFoundException; the change
     * itself is a targeted markArchived with the current time.
     */
    public void archive(String id, boolean archive) {
        if (dbInvestigationService.get(id).isEmpty()) {
            throw new NotFoundException("Unable to find investigation to archive.");
        }
        dbInvestigationService.markArchived(id, archive, DateTime.now(DateTimeZone.UTC));
    }

    /**
     * A null archived flag counts as true, so a request that sends only an ID archives that
     * investigation. Failures are collected per request and the loop continues.
     */
    public List<String> bulkArchive(BulkUpdateRequests requests) {
        final List<String> errors = new ArrayList<>();

        for (BulkUpdateRequest request : requests.requests()) {
            try {
                archive(request.id(), Objects.requireNonNullElse(request.archived(), true));
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        }
        return errors;
    }

    /**
     * Wraps the single-investigation request as a bulk request with one ID, so both kinds of
     * caller share the validation and indexing code.
     */
    public UpdateInvestigationResponse addEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        final BulkAddEvidenceRequest bulkAddEvidenceRequest = BulkAddEvidenceRequest.builder()
                .investigationIds(List.of(id))
                .searches(request.searches())
                .dashboards(request.dashboards())
                .events(request.events())
                .logs(request.logs())
                .build();

        return addEvidence(bulkAddEvidenceRequest, subject, searchUser);
    }

    /**
     * For each investigation, requested evidence is validated, merged with the existing sets and
     * saved; every investigation that saved is then indexed together with the event and log
     * messages gathered. Errors for one investigation are collected and do not stop the others.
     */
    public UpdateInvestigationResponse addEvidence(BulkAddEvidenceRequest request, Subject subject, SearchUser searchUser) {
        // These two sets live outside the loop, so messages found for earlier investigations stay
        // in them for later ones and for the indexing step.
        final Set<ResultMessage> newEventMessages = new HashSet<>();
        final Set<ResultMessage> newLogMessages = new HashSet<>();
        final List<String> errors = new ArrayList<>();
        final Set<Investigation> updatedInvestigations = new HashSet<>();
        for (final String invId : request.investigationIds()) {
            try {
                Investigation investigation = dbInvestigationService.get(invId).orElseThrow(() -> new NotFoundException("Investigation not found."));
                // Copies of the stored sets are built before merging, so duplicates of evidence
                // already attached collapse into the existing entries.
                final Set<String> newDashboards = new HashSet<>(investigation.dashboards());
                final Set<String> newEvents = new HashSet<>(investigation.events());
                final Set<EvidenceLog> newLogs = new HashSet<>(investigation.logs());
                final Set<String> newSearches = new HashSet<>(investigation.searches());
                // Validation runs again for every investigation in the request, so an invalid ID
                // appears in the error list once per investigation.
                newDashboards.addAll(getValidViewIds(request.dashboards(), errors, searchUser, ViewDTO.Type.DASHBOARD));
                newEventMessages.addAll(getValidEvents(request.events(), subject, errors));
                // Event IDs come from all messages gathered so far in this call, not only those
                // validated for the current investigation.
                newEvents.addAll(newEventMessages.stream().map(m -> m.getMessage().getId()).toList());
                newLogMessages.addAll(getValidLogs(request.logs(), errors));
                // Only requested logs whose ID and index both match a found message are added,
                // which drops any log that getValidLogs could not find.
                newLogs.addAll(getLogsForMessages(newLogMessages, request.logs()));
                newSearches.addAll(getValidViewIds(request.searches(), errors, searchUser, ViewDTO.Type.SEARCH));
                investigation = investigation.toBuilder()
                        .dashboards(newDashboards)
                        .events(newEvents)
                        .logs(newLogs)
                        .searches(newSearches)
                        .updatedAt(DateTime.now(DateTimeZone.UTC))
                        .build();
                // A TimeToFirstResponseAction is recorded on every evidence addition, without the
                // createdAt/updatedAt check used for edits.
                metricsService.recordMetric(investigation, Set.of(new TimeToFirstResponseAction(investigation)));
                // The earliest timestamp among the gathered log messages feeds DwellTimeAction.
                // Example: logs at 09:00 and 09:05 give 09:00. With no log messages, no dwell-time
                // metric is recorded.
                final Optional<DateTime> earliestLogTimeStamp = newLogMessages.stream().map(l -> l.getMessage().getTimestamp()).min(Comparator.naturalOrder());
                if (earliestLogTimeStamp.isPresent()) {
                    metricsService.recordMetric(investigation, Set.of(new DwellTimeAction(investigation, earliestLogTimeStamp.get())));
                }
                // Likewise, the earliest event timestamp feeds TimeToDetectAction, and is skipped
                // when no events were gathered.
                final Optional<DateTime> earliestEventTimeStamp = newEventMessages.stream().map(l -> l.getMessage().getTimestamp()).min(Comparator.naturalOrder());
                if (earliestEventTimeStamp.isPresent()) {
                    metricsService.recordMetric(investigation, Set.of(new TimeToDetectAction(investigation, earliestEventTimeStamp.get())));
                }
                dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now(DateTimeZone.UTC));
                updatedInvestigations.add(investigation);
            } catch (Exception e) {
                final String error = StringUtils.f("Couldn't add evidence investigation with ID [%s]: %s", invId, e.getMessage());
                LOG.error(error, e);
                errors.add(error);
            }
        }
        // Indexing runs once after the loop and only when at least one investigation was saved; an
        // index failure reports all event or log IDs from this call, since the errors are not
        // matched to single messages.
        if (!updatedInvestigations.isEmpty()) {
            final ImmutableList<IndexingError> eventIndexErrors = indexService.indexEvents(updatedInvestigations, newEventMessages).errors();
            if (!eventIndexErrors.isEmpty()) {
                errors.add(StringUtils.f("A problem occurred attempting to add events with IDs [%s] to the investigations index. See server log for details.",
                        newEventMessages.stream().map(e -> e.getMessage().getId()).collect(Collectors.joining(", "))));
            }
            final ImmutableList<IndexingError> logIndexErrors = indexService.indexLogs(updatedInvestigations, newLogMessages).errors();
            if (!logIndexErrors.isEmpty()) {
                errors.add(StringUtils.f("A problem occurred attempting to add logs with IDs [%s] to the investigations index. See server log for details.",
                        newLogMessages.stream().map(l -> l.getMessage().getId()).collect(Collectors.joining(", "))));
            }
        }

        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    /**
     * Only evidence not yet attached is passed on to addEvidence, so resubmitting an existing list
     * does not re-index what is already there. A null list stays null (searches become an empty
     * list), and addEvidence skips both the same way.
     */
    public UpdateInvestigationResponse updateEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        final Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Investigation not found."));
        final Set<String> dashboards = investigation.dashboards();
        final Set<String> events = investigation.events();
        final Set<EvidenceLog> logs = investigation.logs();
        final Set<String> searches = investigation.searches();
        final UpdateEvidenceRequest.Builder addRequest = UpdateEvidenceRequest.builder();
        addRequest.dashboards(request.dashboards() == null ? null : request.dashboards().stream().filter(d -> !dashboards.contains(d)).toList());
        addRequest.events(request.events() == null ? null : request.events().stream().filter(e -> !events.contains(e)).toList());
        // Logs are matched on the whole EvidenceLog value, not just the ID, so the same ID with a
        // different index counts as new.
        addRequest.logs(request.logs() == null ? null : request.logs().stream().filter(l -> !logs.contains(l)).toList());
        addRequest.searches(request.searches() == null ? List.of() : request.searches().stream().filter(s -> !searches.contains(s)).toList());

        return addEvidence(id, addRequest.build(), subject, searchUser);
    }

    /**
     * Each evidence kind is edited only when the request lists it; IDs that are not attached are
     * ignored, and no existence or permission checks are made.
     */
    public void removeEvidence(String id, UpdateEvidenceRequest request) {
        final Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Investigation not found."));

        final Set<String> newDashboards = investigation.dashboards();
        if (request.dashboards() != null) {
            request.dashboards().forEach(newDashboards::remove);
        }

        final Set<String> newEvents = investigation.events();
        if (request.events() != null) {
            request.events().forEach(newEvents::remove);
        }

        final Set<EvidenceLog> newLogs = investigation.logs();
        if (request.logs() != null) {
            // Logs are removed by ID alone, so every attached log with that ID goes whatever its
            // index, unlike updateEvidence, which compares whole EvidenceLog values.
            request.logs().forEach(requestLog -> newLogs.removeIf(newLog -> requestLog.id().equals(newLog.id())));
        }

        final Set<String> newSearches = investigation.searches();
        if (request.searches() != null) {
            request.searches().forEach(newSearches::remove);
        }

        final Investigation updatedInvestigation = investigation.toBuilder()
                .dashboards(newDashboards)
                .events(newEvents)
                .logs(newLogs)
                .searches(newSearches)
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .build();
        dbInvestigationService.saveWithUpdatedAt(updatedInvestigation, DateTime.now(DateTimeZone.UTC));
    }


    /**
     * Runs each request through editInvestigation and folds that request's validation errors into
     * one line per investigation. Only NotFoundException is caught, so any other exception stops
     * the loop and reaches the caller.
     */
    public List<String> bulkEditInvestigations(List<BulkUpdateRequest> requests) {
        final List<String> allErrors = new ArrayList<>();

        for (BulkUpdateRequest request : requests) {
            try {
                final List<String> errors = editInvestigation(request.id(),
                        UpdateInvestigationRequest.builder()
                                .name(request.name())
                                .priority(request.priority())
                                .status(request.status())
                                .assignedTo(request.assignedTo())
                                .archived(request.archived())
                                .build());
                if (!errors.isEmpty()) {
                    allErrors.add(StringUtils.f("Unable to update investigation with ID %s: [%s]", request.id(), String.join(", ", errors)));
                }
            } catch (NotFoundException e) {
                allErrors.add(StringUtils.f("Unable to find investigation with ID %s to update.", request.id()));
            }
        }
        return allErrors;
    }

    /**
     * Returns only the IDs of investigations whose status equals the given value.
     */
    public List<String> getWithStatus(String status) {
        return dbInvestigationService.getIdsOfInvestigationsWithStatus(status);
    }

    public List<String> getWithPriority(int priority) {
        return dbInvestigationService.getIdsOfInvestigationsWithPriority(priority);
    }

    /**
     * When no config has been stored in the cluster config yet, the defaults are returned.
     */
    public InvestigationsConfig getConfig() {
        InvestigationsConfig config = clusterConfigService.get(InvestigationsConfig.class);

        return config != null ? config : InvestigationsConfig.getDefault();
    }

    /**
     * Replaces the whole stored config with the one given, with no merge against the existing
     * values.
     */
    public void updateConfig(InvestigationsConfig config) {
        clusterConfigService.write(config);
    }

    /**
     * Sets summaryUpdatedAt to now and saves with plain save, so the investigation's own updatedAt
     * is not moved forward by the summary change.
     */
    public void updateSummary(String id, String summary) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        investigation = investigation.toBuilder()
                .summary(summary)
                .summaryUpdatedAt(DateTime.now(DateTimeZone.UTC))
                .build();

        dbInvestigationService.save(investigation);
    }

    /**
     * Called when an event notification fires: it picks an existing investigation or creates one,
     * indexes the event for it, then adds the event ID to its stored events.
     */
    public Investigation handleAlertNotification(final EventNotificationContext ctx) throws IOException {
        // The cast assumes the context carries this notification type's config; any other type
        // fails here with ClassCastException.
        final CreateInvestigationNotificationConfig config = (CreateInvestigationNotificationConfig) ctx.notificationConfig();

        Optional<Investigation> existingInvestigation = Optional.empty();
        // An existing investigation is used only when the config does not ask for a new one and
        // names an ID; an ID that no longer exists falls through to creating a new investigation,
        // with a warning logged.
        if (!config.createNewInvestigation() && !org.apache.commons.lang.StringUtils.isEmpty(config.investigationId())) {
            existingInvestigation = dbInvestigationService.get(config.investigationId());
            if (existingInvestigation.isEmpty()) {
                LOG.warn(StringUtils.f("Couldn't find investigation with ID [%s] to assign alert to. Creating new investigation...", config.investigationId()));
            }
        }

        final Investigation investigation;
        if (existingInvestigation.isEmpty()) {
            // Goes through createInvestigation, so the config's priority, status and assignee are
            // validated and an invalid one throws BadRequestException before anything is saved.
            investigation = createInvestigation(createRequestFromNotificationConfig(ctx), NOTIFICATION_USER_NAME);
        } else {
            investigation = existingInvestigation.get();
        }

        // The event is indexed first; its ID is added to the investigation only when indexing
        // reports no errors.
        final ImmutableList<IndexingError> errors = indexService.indexEvent(investigation, Event.fromDto(ctx.event())).errors();
        if (errors.isEmpty()) {
            final Set<String> events = investigation.events();
            events.add(ctx.event().id());
            return dbInvestigationService.saveWithUpdatedAt(investigation.toBuilder().events(events).build(), DateTime.now(DateTimeZone.UTC));
        } else {
            throw new IOException(StringUtils.f("A problem occurred attempting to add event with ID [%s] to the investigations index. See server log for details.", ctx.event().id()));
        }
    }

    /**
     * The stream is closed once collected. Only investigations the database service counts as open
     * for this event are returned.
     */
    public Set<InvestigationListItem> getInvestigationsForEvent(String eventId) {
        try (Stream<Investigation> investigations = dbInvestigationService.streamAllOpenForEvent(eventId)) {
            return investigations
                    .map(this::mapInvestigationToListItem)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Maps each requested event ID to the open investigations that hold it. Example: an
     * investigation with events {e1, e2} and a request for {e1, e3} gives e1 -> {that
     * investigation}; e3 has no open investigation and gets no key at all.
     */
    public Map<String, Set<InvestigationListItem>> getInvestigationsForEvents(Collection<String> eventIds) {
        try (Stream<Investigation> investigations = dbInvestigationService.streamAllOpenForEvents(eventIds)) {
            return investigations
                    .flatMap(investigation ->
                            investigation.events()
                                    .stream()
                                    .filter(eventIds::contains)
                                    .map(eventId -> Map.entry(eventId, investigation))
                    )
                    .map(entry -> Map.entry(entry.getKey(), mapInvestigationToListItem(entry.getValue())))
                    .collect(Collectors.groupingBy(Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toSet())));
        }
    }

    /**
     * Field selection, limit, filters, sorts and the subject are all passed on to the database
     * service.
     */
    public List<Document> export(InvestigationsExportRequest request, Subject subject) {
        return dbInvestigationService.export(request.exportedFieldNames(), request.limit(), request.filters(), request.sorts(), subject);
    }

    /**
     * Distinct values of the requested fields, restricted by the archived flag, come straight from
     * the database service.
     */
    public InvestigationFilterOptions filterOptions(InvestigationFilterOptionsRequest request) {
        return dbInvestigationService.distinctFieldValues(request.archived(), request.fields());
    }

    /**
     * The name is "<event definition title> (Auto Generated)", or "New Investigation (Auto
     * Generated)" when the context has no event definition; the first note records the triggering
     * event ID.
     */
    private CreateInvestigationRequest createRequestFromNotificationConfig(final EventNotificationContext ctx) {
        final CreateInvestigationNotificationConfig config = (CreateInvestigationNotificationConfig) ctx.notificationConfig();
        final String investigationName = StringUtils.f("%s (Auto Generated)", ctx.eventDefinition().isPresent() ? ctx.eventDefinition().get().title() : "New Investigation");
        final CreateInvestigationRequest.Builder requestBuilder = CreateInvestigationRequest.Builder.create().name(investigationName);
        requestBuilder.note(StringUtils.f("Investigation auto generated for Event ID [%s].", ctx.event().id()));

        // Only settings present in the config are copied, so absent ones stay null and skip
        // validation in createInvestigation.
        if (config.investigationPriority() != null) {
            requestBuilder.priority(config.investigationPriority());
        }
        if (config.investigationStatus() != null) {
            requestBuilder.status(config.investigationStatus());
        }
        if (config.investigationAssignedTo() != null) {
            requestBuilder.assignedTo(config.investigationAssignedTo());
        }
        return requestBuilder.build();
    }

    /**
     * Three outcomes: a null new value keeps the original, a blank one clears the field to ""
     * without validation, and anything else is kept only if validateFieldValue accepts it;
     * otherwise the original is kept and an error naming the field is added.
     */
    private String getValidatedValue(final String field, final String newValue, final String originalValue, final List<String> errors) {
        String validatedValue = originalValue;
        if (newValue != null) {
            if (!newValue.isBlank()) {
                if (validateFieldValue(field, newValue)) {
                    validatedValue = newValue;
                } else {
                    errors.add(StringUtils.f("Invalid value for field: %s", field));
                }
            } else {
                validatedValue = "";
            }
        }
        return validatedValue;
    }

    /**
     * Example: null keeps the current priority, 0 clears it to null, and 3 is accepted only if the
     * priority store has 3; otherwise the current value is kept and an error is added.
     */
    private Integer getValidatedPriorityValue(final Integer newValue, final Integer originalValue, final List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                validatedValue = null;
            } else {
                if (validateFieldValue("priority", newValue)) {
                    validatedValue = newValue;
                } else {
                    errors.add(StringUtils.f("Invalid value for field: %s", "priority"));
                }
            }
        }
        return validatedValue;
    }

    /**
     * Checks the given field and value to confirm they are valid.
     */
    private boolean validateFieldValue(final String field, final Object value) {
        // Casts the value to the type its field expects, so callers have to pass a String for
        // name, status and assigned_to and an Integer for priority. An unknown field name is
        // always invalid.
        return switch (field) {
            case "name" -> ((String) value).length() > 0;
            case "status" -> dbStatusService.getByValue((String) value).isPresent();
            case "priority" -> dbPriorityService.getByValue((Integer) value).isPresent();
            // The user service is tried first; the team lookup runs only when no user is found.
            case "assigned_to" -> userService.loadById((String) value) != null || teamsService.get((String) value).isPresent();
            default -> false;
        };
    }

    /**
     * Each requested log is looked up by ID and index on its own. Only NotFoundException marks a
     * log invalid; any other exception reaches the caller.
     */
    private List<ResultMessage> getValidLogs(List<EvidenceLog> requestedLogs, List<String> errors) {
        List<ResultMessage> validLogs = new ArrayList<>();
        List<EvidenceLog> invalidLogs = new ArrayList<>();

        if (requestedLogs != null && !requestedLogs.isEmpty()) {
            for (EvidenceLog log : requestedLogs) {
                try {
                    validLogs.add(indexService.getValidLog(log.id(), log.index()));
                } catch (NotFoundException nfe) {
                    // A bare copy with only the ID and index is kept, so the error text lists just
                    // those two values.
                    invalidLogs.add(EvidenceLog.builder().id(log.id()).index(log.index()).build());
                }
            }
        }

        if (!invalidLogs.isEmpty()) {
            // All missing logs are reported in one error; "log" becomes "logs" when more than one
            // is missing.
            errors.add(StringUtils.f("Unable to find log%s %s to add as evidence.", invalidLogs.size() > 1 ? "s" : "", invalidLogs.toString()));
        }

        return validLogs;
    }

    /**
     * This keeps the requested EvidenceLog entries whose ID and index both match a found message.
     * In addEvidence the message set spans all investigations processed so far.
     */
    private List<EvidenceLog> getLogsForMessages(Set<ResultMessage> messages, List<EvidenceLog> logs) {
        // A null request list yields no logs.
        if (logs == null) {
            return List.of();
        }

        return logs.stream()
                .filter(l -> messages.stream().anyMatch(m -> m.getMessage().getId().equals(l.id()) && m.getIndex().equals(l.index())))
                .toList();
    }

    /**
     * Finds which requested IDs are views of the given type that the search user may read, using
     * one query that joins all IDs. Every ID not returned is reported in a single error.
     */
    private List<String> getValidViewIds(List<String> requestedIds, List<String> errors, SearchUser searchUser, ViewDTO.Type type) {
        List<String> validViewIds = new ArrayList<>();

        if (requestedIds != null && !requestedIds.isEmpty()) {
            // Example: ["a", "b"] becomes "id:a id:b", which the parser turns into a query on _id.
            String query = buildJointIDQuery(requestedIds, " ");
            final SearchQuery searchQuery = searchQueryParser.parse(query);
            LOG.debug("SearchQuery: {}", searchQuery.getQueryMap().toString());

            // Asks for page 1 with a page size equal to the number of requested IDs, so every
            // match fits on the single page read; canReadView drops views this user may not read,
            // and those show up as not found.
            final PaginatedList<ViewSummaryDTO> result = viewSummaryService.searchPaginatedByType(searchUser, type, searchQuery.toBson(), searchUser::canReadView, SortOrder.ASCENDING, "title", 1, requestedIds.size());
            validViewIds.addAll(result.delegate().stream().map(ViewSummaryDTO::id).toList());

            if (validViewIds.size() < requestedIds.size()) {
                final List<String> invalidViewIds = requestedIds.stream()
                        .filter((String eventId) -> !validViewIds.contains(eventId))
                        .collect(Collectors.toList());
                // The type name is lowercased and pluralised for several IDs: "dashboards", or
                // "searches" for the search type. Example: two missing searches x and y give
                // "Unable to find searches with IDs ['x', 'y'] to add as evidence."
                errors.add(StringUtils.f("Unable to find %s%s with ID%s ['%s'] to add as evidence.",
                        type.name().toLowerCase(Locale.ROOT),
                        invalidViewIds.size() > 1 ? type == ViewDTO.Type.DASHBOARD ? "s" : "es" : "",
                        invalidViewIds.size() > 1 ? "s" : "",
                        String.join("', '", invalidViewIds)));
            }
        }

        return validViewIds;
    }

    /**
     * Duplicate requested IDs are collapsed into a set before the index lookup; the subject is
     * passed so the index service can limit results to events this caller may see.
     */
    private List<ResultMessage> getValidEvents(List<String> requestedIds, Subject subject, List<String> errors) {
        List<ResultMessage> validEvents = new ArrayList<>();

        if (requestedIds != null && !requestedIds.isEmpty()) {
            validEvents.addAll(indexService.getValidEvents(new HashSet<>(requestedIds), subject));

            // Any requested ID not among the returned messages is reported, with "event" and "ID"
            // both made plural when more than one is missing.
            if (validEvents.size() < requestedIds.size()) {
                final List<String> validEventIds = validEvents.stream().map(m -> m.getMessage().getId()).toList();
                final List<String> invalidEventIds = requestedIds.stream()
                        .filter((String eventId) -> !validEventIds.contains(eventId))
                        .collect(Collectors.toList());
                errors.add(StringUtils.f("Unable to find event%s with ID%s ['%s'] to add as evidence.",
                        invalidEventIds.size() > 1 ? "s" : "",
                        invalidEventIds.size() > 1 ? "s" : "",
                        String.join("', '", invalidEventIds)));
            }
        }

        return validEvents;
    }

    /**
     * Joins "id:<value>" terms with the delimiter; an empty list gives an empty string.
     */
    private String buildJointIDQuery(final List<String> ids, final String delimeter) {
        final StringBuilder sb = new StringBuilder();

        for (String id : ids) {
            if (!sb.isEmpty()) {
                sb.append(delimeter);
            }
            sb.append(StringUtils.f("id:%s", id));
        }
        return sb.toString();
    }

    /**
     * Evidence counts are the sizes of the stored sets and lists, passed in the order logs,
     * events, searches, dashboards.
     */
    private InvestigationListItem mapInvestigationToListItem(Investigation investigation) {
        return InvestigationListItem.builder()
                .id(investigation.id())
                .archived(investigation.archived())
                .name(investigation.name())
                .priority(investigation.priority())
                .status(investigation.status())
                .assignedTo(investigation.assignedTo())
                .createdAt(investigation.createdAt())
                .updatedAt(investigation.updatedAt())
                .evidenceCounts(new EvidenceCounts(
                        investigation.logs().size(),
                        investigation.events().size(),
                        investigation.searches().size(),
                        investigation.dashboards().size()
                ))
                .build();
    }

    /**
     * Assembles the full view of one investigation. Log messages are fetched once and used for
     * both the log entries and the associated assets.
     */
    private InvestigationDetails getInvestigationDetails(
            Investigation inv,
            final Subject subject,
            final SearchUser searchUser) {
        final List<NoteDetails> noteEntries = getNoteDetails(inv.notes());
        // Only the log IDs are sent to the index, so details come back for whatever messages the
        // index finds for those IDs.
        final List<ResultMessage> logMessages =
                indexService.getUniqueLogMessagesForIds(inv.logs().stream().map(EvidenceLog::id).collect(Collectors.toSet()));
        // Log details are rebuilt from the found messages, taking each message's index and
        // timestamp, so a stored log with no matching message is left out of the result.
        final Set<EvidenceLog> logDetails = getLogDetails(logMessages);
        final List<EventDto> eventDetails = getEventDetails(inv, subject);
        final List<ViewDetails> dashboardDetails = getViewDetails(ViewDTO.Type.DASHBOARD, searchUser, inv.dashboards().stream().toList());
        final List<ViewDetails> searchDetails = getViewDetails(ViewDTO.Type.SEARCH, searchUser, inv.searches().stream().toList());
        // Assets are gathered from the log messages and from the event details loaded just above.
        final List<AssetResponse> assetDetails = getAssetDetails(logMessages, eventDetails);

        return InvestigationDetails.builder()
                .id(inv.id())
                .archived(inv.archived())
                .name(inv.name())
                .priority(inv.priority())
                .status(inv.status())
                .assignedTo(inv.assignedTo())
                .createdAt(inv.createdAt())
                .updatedAt(inv.updatedAt())
                .searches(searchDetails)
                .dashboards(dashboardDetails)
                .events(eventDetails)
                .logs(logDetails)
                .notes(noteEntries)
                .associatedAssets(assetDetails)
                .summary(inv.summary())
                .summaryUpdatedAt(inv.summaryUpdatedAt())
                .build();
    }

    /**
     * An empty ID list returns early without running a query. Views that are missing or that the
     * user may not read are simply left out, with no error.
     */
    private List<ViewDetails> getViewDetails(final ViewDTO.Type type, final SearchUser searchUser, final List<String> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        final List<ViewDetails> details = new ArrayList<>();
        String query = buildJointIDQuery(ids, " ");
        final SearchQuery searchQuery = searchQueryParser.parse(query);
        // Same single-page lookup as getValidViewIds: page 1 sized to the number of IDs, sorted by
        // title ascending, so the details come back in title order.
        final PaginatedList<ViewSummaryDTO> result = viewSummaryService.searchPaginatedByType(
                searchUser,
                type,
                searchQuery.toBson(),
                searchUser::canReadView,
                SortOrder.ASCENDING,
                "title",
                1,
                ids.size());
        result.forEach((view) -> details.add(ViewDetails.builder()
                .id(view.id())
                .title(view.title())
                .type(type)
                .build()));
        return details;
    }

    /**
     * Collected into a set, so messages that map to equal EvidenceLog values appear once.
     */
    private Set<EvidenceLog> getLogDetails(final List<ResultMessage> messages) {
        return messages.stream().map(this::getEvidenceLog).collect(Collectors.toSet());
    }

    private EvidenceLog getEvidenceLog(final ResultMessage message) {
        return EvidenceLog.builder()
                .id(message.getMessage().getId())
                .index(message.getIndex())
                .timestamp(message.getMessage().getTimestamp())
                .build();
    }

    /**
     * The subject is passed along so the index service can apply the caller's permissions to which
     * events come back.
     */
    private List<EventDto> getEventDetails(final Investigation inv, final Subject subject) {
        return indexService.getUniqueEventsForIds(new HashSet<>(inv.events()), subject);
    }

    private List<NoteDetails> getNoteDetails(final List<Note> notes) {
        final List<NoteDetails> noteEntries = new ArrayList<>();
        notes.forEach(n -> noteEntries.add(getNoteDetails(n)));
        return noteEntries;
    }

    /**
     * Notes created by the notification path skip the user lookup; for others, a user who can no
     * longer be loaded is shown as DELETED_USER_NAME.
     */
    private NoteDetails getNoteDetails(final Note note) {
        String fullName;
        if (note.createdBy().equals(NOTIFICATION_USER_NAME)) {
            fullName = NOTIFICATION_USER_NAME;
        } else {
            User user = userService.loadById(note.createdBy());
            fullName = user != null ? user.getFullName() : DELETED_USER_NAME;
        }

        return NoteDetails.builder()
                .id(note.id())
                .content(note.content())
                .createdAt(note.createdAt())
                .createdBy(fullName)
                .build();
    }

    /**
     * Asset IDs come from each log message's "associated_assets" field and from each event; a
     * field that is not a collection contributes nothing, and every element is turned into a
     * string with String.valueOf.
     */
    private List<AssetResponse> getAssetDetails(List<ResultMessage> logMessages, List<EventDto> events) {
        final Set<String> assetIds = logMessages.stream()
                .map(summary -> {
                    final Object assetsValue = summary.getMessage().getField("associated_assets");
                    if (assetsValue instanceof Collection<?> ids) {
                        return ids.stream().map(String::valueOf).toList();
                    }
                    return new ArrayList<String>();
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        final Set<String> eventAssetIds = new HashSet<>();

        for (EventDto event : events) {
            // An event's own associated assets are used when it has any; only an event with none
            // falls back to reading its backlog messages.
            if (!event.associatedAssets().isEmpty()) {
                eventAssetIds.addAll(event.associatedAssets());
            } else {
                try {
                    // At most 10000 backlog messages are read per event, and their
                    // "associated_assets" fields are gathered the same way as for logs.
                    eventAssetIds.addAll(backlogService.getMessagesForEvent(event, 10000L)
                            .stream()
                            .map(summary -> {
                                final Object assetsValue = summary.getField("associated_assets");

                                if (assetsValue instanceof Collection<?> ids) {
                                    return ids.stream().map(String::valueOf).collect(Collectors.toSet());
                                }
                                return new HashSet<String>();
                            })
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet()));
                } catch (org.graylog2.database.NotFoundException e) {
                    LOG.info("Unable to add assets to investigation for evidence event {}. Event definition not found.", event.id());
                } catch (Exception e) {
                    LOG.warn("Unable to add assets to investigation for evidence event {}. {}", event.id(), e.getMessage());
                }
            }
        }

        assetIds.addAll(eventAssetIds);

        // All asset IDs are looked up in one call, and the stream is closed once the responses are
        // collected.
        try (Stream<AssetDto> assets = assetService.streamAllByIdField(assetIds)) {
            return assets.map(assetService::toAssetResponse).toList();
        }
    }

    /**
     * Reads the stored config, or the defaults when none is stored, changes only the
     * assignment-notification flag and writes the whole config back.
     */
    public void enableNotifications(boolean enableNotifications) {
        final InvestigationsConfig investigationsConfig = clusterConfigService.getOrDefault(InvestigationsConfig.class, InvestigationsConfig.getDefault());
        final InvestigationsConfig newConfig = investigationsConfig.toBuilder()
                .enableAssignmentNotifications(enableNotifications)
                .build();
        clusterConfigService.write(newConfig);
    }

    /**
     * Compares one log message with the investigation's other evidence. Missing investigation or
     * origin log throws; if any other attached log can no longer be found, the call fails with all
     * those errors joined into one message instead of returning partial results.
     */
    public SimilarEvidenceResponse similarEvidenceForMessage(String id, String index, String messageId, Subject subject, SearchUser searchUser) throws org.graylog2.database.NotFoundException {
        final InvestigationDetails investigation = getInvestigation(id, subject, searchUser);
        final ArrayList<String> errors = new ArrayList<>();
        final ResultMessage originMessage = indexService.getValidLog(messageId, index);
        // The origin log is excluded by message ID so it is not reported as similar to itself.
        final List<EvidenceLog> investigationLogs = investigation.logs().stream().filter(log -> !messageId.equals(log.id())).toList();
        final List<ResultMessage> logMessages = getValidLogs(investigationLogs, errors);
        if (!errors.isEmpty()) {
            throw new org.graylog2.database.NotFoundException(Joiner.on(", ").join(errors));
        }
        // Each attached event and each attached log with at least one allowed matching field gives
        // one result; evidence with no match is dropped.
        final List<SimilarEvidenceResponse.SimilarEvent> events = investigation.events().stream()
                .flatMap(event -> eventSimilarTo(originMessage, event).stream())
                .toList();
        final List<SimilarEvidenceResponse.SimilarMessage> similarMessages = logMessages.stream()
                .flatMap(message -> messageSimilarTo(originMessage, message).stream())
                .toList();

        return SimilarEvidenceResponse.create(events, similarMessages);
    }

    /**
     * Compares one event with the investigation's other evidence; the event is found through the
     * events search, not the investigation index.
     */
    public SimilarEvidenceResponse similarEvidenceForEvent(String id, String eventId, Subject subject, SearchUser searchUser) throws org.graylog2.database.NotFoundException {
        final InvestigationDetails investigation = getInvestigation(id, subject, searchUser);
        final ArrayList<String> errors = new ArrayList<>();
        // An all-time search limited to one result, newest first, for "id:<eventId>"; only that
        // first hit is used as the origin event.
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .page(1)
                .perPage(1)
                .timerange(RelativeRange.allTime())
                .query("id:" + eventId)
                .filter(EventsSearchFilter.empty())
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
        final EventsSearchResult result = searchService.search(parameters, subject);
        final EventsSearchResult.Event originEvent = result.events().stream()
                .findFirst()
                .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find event with id " + eventId));

        // Every attached log is compared here, since the origin is an event and cannot appear
        // among the logs.
        final List<EvidenceLog> investigationLogs = investigation.logs().stream().toList();
        final List<ResultMessage> logMessages = getValidLogs(investigationLogs, errors);
        if (!errors.isEmpty()) {
            throw new org.graylog2.database.NotFoundException(Joiner.on(", ").join(errors));
        }

        // The origin event is excluded from the events by ID so it does not match itself.
        final List<SimilarEvidenceResponse.SimilarEvent> events = investigation.events().stream()
                .filter(event -> !event.id().equals(eventId))
                .flatMap(event -> eventSimilarTo(originEvent, event).stream())
                .toList();
        final List<SimilarEvidenceResponse.SimilarMessage> similarMessages = logMessages.stream()
                .flatMap(message -> messageSimilarTo(originEvent, message).stream())
                .toList();

        return SimilarEvidenceResponse.create(events, similarMessages);
    }

    /**
     * The origin event's fields are a string-to-string map, so they are passed to the same
     * comparison used for messages.
     */
    private Optional<SimilarEvidenceResponse.SimilarMessage> messageSimilarTo(final EventsSearchResult.Event originEvent, final ResultMessage otherMessage) {
        final Map<String, String> eventFields = originEvent.event().fields();
        return compareToMessage(eventFields, otherMessage);
    }

    private Optional<SimilarEvidenceResponse.SimilarMessage> messageSimilarTo(final ResultMessage originMessage, final ResultMessage otherMessage) {
        final Map<String, Object> messageFields = originMessage.getMessage().getFields();
        return compareToMessage(messageFields, otherMessage);
    }

    /**
     * A field counts as a match when it is allowed, exists in the other message, and the two raw
     * values are equal by equals(). Example: Integer 443 against the string "443" does not match
     * here, because no string conversion takes place.
     */
    private <T> Optional<SimilarEvidenceResponse.SimilarMessage> compareToMessage(final Map<String, T> fields, final ResultMessage otherMessage) {
        final Map<String, Object> otherMessageFields = otherMessage.getMessage().getFields();

        final Set<String> matches = fields.entrySet().stream()
                .filter(entry -> isAllowedField(entry.getKey()))
                .filter(entry -> otherMessageFields.containsKey(entry.getKey()))
                .filter(entry -> entry.getValue().equals(otherMessageFields.get(entry.getKey())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // Returns empty rather than a result with no matches, so callers can flatMap it away.
        if (matches.isEmpty()) {
            return Optional.empty();
        }

        // The result names the other message only by ID and index; no timestamp is set.
        final EvidenceLog evidenceLog = EvidenceLog.builder()
                .id(otherMessage.getMessage().getId())
                .index(otherMessage.getIndex())
                .build();
        return Optional.of(new SimilarEvidenceResponse.SimilarMessage(evidenceLog, matches));
    }

    private Optional<SimilarEvidenceResponse.SimilarEvent> eventSimilarTo(final EventsSearchResult.Event originEvent, final EventDto event) {
        final Map<String, String> eventFields = originEvent.event().fields();
        return compareToEvent(eventFields, event);
    }

    private Optional<SimilarEvidenceResponse.SimilarEvent> eventSimilarTo(final ResultMessage originMessage, final EventDto event) {
        final Map<String, Object> messageFields = originMessage.getMessage().getFields();
        return compareToEvent(messageFields, event);
    }

    /**
     * Unlike compareToMessage, the origin value is turned into a string with String.valueOf before
     * comparing, because event fields are strings. Example: an origin value of Integer 443 matches
     * an event field "443".
     */
    private <T> Optional<SimilarEvidenceResponse.SimilarEvent> compareToEvent(final Map<String, T> fields, final EventDto event) {
        final Map<String, String> eventFields = event.fields();

        final Set<String> matches = fields.entrySet().stream()
                .filter(entry -> isAllowedField(entry.getKey()))
                .filter(entry -> eventFields.containsKey(entry.getKey()))
                .filter(entry -> String.valueOf(entry.getValue()).equals(eventFields.get(entry.getKey())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        if (matches.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new SimilarEvidenceResponse.SimilarEvent(event, matches));
    }

    /**
     * Example: "gl2_source_node", "_id" and "source" are excluded; "src_ip" is allowed.
     */
    private boolean isAllowedField(final String field) {
        return !(field.startsWith("gl2_") || DISALLOWED_FIELDS.contains(field));
    }

    /**
     * The whole change is delegated to the database service; nothing is validated or recorded
     * here.
     */
    public void incrementAllPriorities() {
        dbInvestigationService.incrementAllPriorities();
    }
}
