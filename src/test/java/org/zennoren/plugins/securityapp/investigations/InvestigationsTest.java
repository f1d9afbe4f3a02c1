/*
 * Exercises the investigation resource and service directly, called as the signed-in investigator
 * against collections reset before each test. setUp seeds two priorities, two statuses, a readable
 * dashboard and a search view, an asset named web-1, two log messages of which only msg-1 links to
 * that asset, and two events from def-1 and def-2, of which only def-1 is readable. Tests create
 * investigations through the resource, then check returned error lists and the documents read back
 * through DBInvestigationService, together with metric records and the mail held by the injector's
 * GreenMail server.
 */
package org.zennoren.plugins.securityapp.investigations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.as;
import static org.zennoren.plugins.TestServer.collection;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.filtering.AttributeFilter;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.rest.BulkAddEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequests;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationFilterOptionsRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;
import org.zennoren.plugins.securityapp.investigations.rest.SimilarEvidenceResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.export.InvestigationsExportRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.zennoren.security.UserContext;

/** The investigation jobs behind the licence check: the resource from the injector, called as a signed-in user. */
class InvestigationsTest {
    private static final String USER = "investigator";
    /**
     * A fixed instant keeps message and event times stable; the messages fall at T0 and five
     * minutes later, and the events 10 and 11 minutes after T0.
     */
    private static final DateTime T0 = new DateTime(2026, 3, 1, 10, 0, DateTimeZone.UTC);
    private static String userId;
    private static String dashboardId;
    /**
     * Set per test in setUp, because the assets collection is emptied before it.
     */
    private static String assetId;

    private InvestigationResource resource;
    private InvestigationService service;

    @BeforeAll
    static void users() {
        TestServer.get();
        dashboardId = new ObjectId().toHexString();
        // The investigator may read def-1 and only the seeded dashboard view, so evt-2 and the
        // search view stay out of reach.
        userId = TestServer.createUser(USER, "Ivy Investigator", "ivy@example.org",
                List.of("investigations:*", "eventdefinitions:read:def-1", "view:read:" + dashboardId));
    }

    @BeforeEach
    void setUp() {
        resource = TestServer.injector().getInstance(InvestigationResource.class);
        service = TestServer.injector().getInstance(InvestigationService.class);
        // Every collection the tests write to is emptied first, so totals, metric counts and
        // evidence lists start from nothing.
        Stream.of("investigations", "investigation_priorities", "investigation_statuses", "views", "graylog_0", "gl-events_0",
                "gl-security-investigations_0", "gl-security-investigations-metrics_0", "assets", "cluster_config")
                .forEach(name -> collection(name).deleteMany(new Document()));
        collection("investigation_priorities").insertMany(List.of(new Document("priority", 1).append("text", "Low"),
                new Document("priority", 2).append("text", "High")));
        collection("investigation_statuses").insertMany(List.of(new Document("status", "open"), new Document("status", "closed")));
        // The dashboard keeps the id granted in the user's view permission; the search view gets a
        // fresh id and is not readable.
        collection("views").insertMany(List.of(
                new Document("_id", new ObjectId(dashboardId)).append("type", "DASHBOARD").append("title", "Ops").append("owner", "admin"),
                new Document("type", "SEARCH").append("title", "Hidden").append("owner", "admin")));
        assetId = TestServer.injector().getInstance(AssetService.class).createAsset(AssetDto.builder().name("web-1")
                .details(new MachineAsset.Details(null, List.of("web-1"), null, null)).build()).id();
        // Both messages share source, user and stream; only msg-1 carries the asset id, which
        // later gives an investigation its associated asset.
        collection("graylog_0").insertMany(List.of(
                new Document("_id", "msg-1").append("timestamp", T0.toDate()).append("message", "login failed").append("source", "web-1")
                        .append("user", "bob").append("streams", List.of("s1")).append("associated_assets", List.of(assetId)),
                new Document("_id", "msg-2").append("timestamp", T0.plusMinutes(5).toDate()).append("message", "login failed again")
                        .append("source", "web-1").append("user", "bob").append("streams", List.of("s1"))));
        collection("gl-events_0").insertMany(List.of(
                event("evt-1", "def-1", T0.plusMinutes(10)), event("evt-2", "def-2", T0.plusMinutes(11))));
    }

    /**
     * Each event covers the hour before it and carries user bob among its fields, the value the
     * similar-evidence checks match on.
     */
    private static Document event(String id, String definition, DateTime time) {
        return new Document("_id", id).append("event_definition_id", definition).append("timestamp", time.toDate())
                .append("timerange_start", time.minusHours(1).toDate()).append("timerange_end", time.toDate())
                .append("message", "Brute force").append("source_streams", List.of("s1")).append("fields", new Document("user", "bob"));
    }

    private SearchUser searchUser() {
        return new SearchUser(TestServer.user(USER));
    }

    private UserContext context() {
        return new UserContext(TestServer.user(USER));
    }

    /**
     * Every investigation starts with the note "first note" and names userId in the last field,
     * which has to be a known user and is the address mailed once assignment notifications are on.
     */
    private Investigation create(String name, Integer priority, String status) {
        final Response response = as(USER, () -> resource.create(new CreateInvestigationRequest(name, "first note", priority, status, userId), context()));
        return (Investigation) response.getEntity();
    }

    private InvestigationDetails details(String id) {
        return as(USER, () -> resource.getInvestigation(id, searchUser()));
    }

    @Test
    void createsListsAndReadsInvestigations() {
        final Investigation created = create("Break-in", 2, "open");
        create("Phishing", 1, "closed");
        // Unknown priorities and statuses are refused with a bad request naming the value.
        assertEquals("Unable to find priority '9' to assign to investigation.",
                assertThrows(BadRequestException.class, () -> create("x", 9, null)).getMessage());
        assertEquals("Unable to find status 'gone' to assign to investigation.",
                assertThrows(BadRequestException.class, () -> create("x", null, "gone")).getMessage());
        // A random ObjectId in the last field names no user and is refused.
        assertThrows(BadRequestException.class, () -> as(USER, () -> resource.create(
                new CreateInvestigationRequest("x", null, null, null, new ObjectId().toHexString()), context())));

        // Filters are joined with ';' and all must match: only Break-in is open with priority 2.
        final Map<String, Object> page = as(USER, () -> resource.listInvestigations(1, 15, "", "status:open;priority:2", "UTC", "name", SortOrder.ASCENDING, false)).toMap();
        assertEquals(1, page.get("total"));
        assertEquals(2, as(USER, () -> resource.listInvestigations(1, 15, "", "", "UTC", "name", SortOrder.DESCENDING, false)).toMap().get("total"));
        // Kiritimati is UTC+14, so its date of today always matches the instant both
        // investigations were created, which shows dates are read in the given zone.
        final String today = DateTime.now(DateTimeZone.forID("Pacific/Kiritimati")).toString("yyyy-MM-dd");
        assertEquals(2, as(USER, () -> resource.listInvestigations(1, 15, "", "created_at:" + today, "Pacific/Kiritimati", "name", SortOrder.ASCENDING, false)).toMap().get("total"));
        assertEquals(0, as(USER, () -> resource.listInvestigations(1, 15, "", "created_at:2020-01-01", "UTC", "name", SortOrder.ASCENDING, false)).toMap().get("total"));
        // With the last flag true, the query Break finds nothing although the unarchived Break-in
        // matches it.
        assertEquals(0, as(USER, () -> resource.listInvestigations(1, 15, "Break", "", "UTC", "name", SortOrder.ASCENDING, true)).toMap().get("total"));
        assertEquals(Set.of("open", "closed"), Set.copyOf((List<?>) resource.getFilterOptions(new InvestigationFilterOptionsRequest(false, List.of("status"))).values().get("status")));

        final InvestigationDetails details = details(created.id());
        // The note shows its author by full name, taken from the user, not the username.
        assertEquals("Ivy Investigator", details.notes().get(0).createdBy());
        assertEquals("Unable to find investigation.", assertThrows(NotFoundException.class, () -> details(new ObjectId().toHexString())).getMessage());
    }

    @Test
    void editsArchivesAndDeletes() {
        final Investigation one = create("One", 2, "open");
        final Investigation two = create("Two", null, null);
        // Invalid edits return every error as a list instead of throwing, and nothing is applied.
        assertEquals(List.of("Investigation name cannot be blank.", "Invalid value for field: priority"),
                as(USER, () -> resource.editInvestigation(one.id(), new UpdateInvestigationRequest(" ", 7, null, null, null))).errors());
        // Priority 0 clears the priority and a blank status is stored as an empty string, as the
        // checks below confirm.
        assertEquals(List.of(), as(USER, () -> resource.editInvestigation(one.id(), new UpdateInvestigationRequest("Uno", 0, " ", null, null))).errors());
        final Investigation edited = stored(one.id());
        assertEquals("Uno", edited.name());
        assertNull(edited.priority());
        assertEquals("", edited.status());

        // One entry names an unknown investigation; it yields a single error while the valid entry
        // for two is still applied.
        final List<String> bulkErrors = resource.bulkEditInvestigations(new BulkUpdateRequests(List.of(
                new BulkUpdateRequest(two.id(), null, 1, "closed", null, null),
                new BulkUpdateRequest(new ObjectId().toHexString(), "x", null, null, null, null)))).errors();
        assertEquals(1, bulkErrors.size());
        assertEquals("closed", stored(two.id()).status());

        assertThrows(NotFoundException.class, () -> resource.archive(new ObjectId().toHexString(), true));
        assertEquals(List.of(), resource.bulkArchive(new BulkUpdateRequests(List.of(new BulkUpdateRequest(one.id(), null, null, null, null, null)))).errors());
        assertTrue(stored(one.id()).archived());
        // Archived investigations can't be deleted in bulk, and the error names the investigation.
        assertEquals(List.of("Investigation 'Uno' is archived and cannot be changed."),
                resource.bulkDeleteInvestigations(new BulkInvestigationRequest(List.of(one.id()))).errors());
        // Notes can't be added to an archived investigation.
        assertThrows(BadRequestException.class, () -> service.addNewNote(one.id(), "late", userId));
        assertThrows(NotFoundException.class, () -> resource.deleteInvestigation(new ObjectId().toHexString(), context()));
        // Deleting the archived one answers not found, just as for an unknown id.
        assertThrows(NotFoundException.class, () -> resource.deleteInvestigation(one.id(), context()));

        // Once unarchived, the same delete succeeds.
        resource.archive(one.id(), false);
        assertEquals(200, resource.deleteInvestigation(one.id(), context()).getStatus());
        assertEquals(List.of(), resource.bulkDeleteInvestigations(new BulkInvestigationRequest(List.of(two.id()))).errors());
        assertEquals(0, collection("investigations").countDocuments());
    }

    @Test
    void keepsNotes() {
        final Investigation inv = create("Notes", null, null);
        final String firstNote = inv.notes().get(0).id();
        as(USER, () -> resource.addNewNote(inv.id(), "second", context()));
        as(USER, () -> resource.editNote(inv.id(), firstNote, "first, edited", context()));
        // Details list the later-added note before the edited first one.
        assertEquals(List.of("second", "first, edited"), details(inv.id()).notes().stream().map(note -> note.content()).toList());
        resource.deleteNote(inv.id(), firstNote, context());
        assertEquals(1, stored(inv.id()).notes().size());
        // Deleting the same note twice answers not found the second time.
        assertThrows(NotFoundException.class, () -> resource.deleteNote(inv.id(), firstNote, context()));
    }

    @Test
    void addsUpdatesAndRemovesEvidence() {
        final Investigation inv = create("Evidence", null, null);
        final Investigation other = create("Other", null, null);
        // Each kind of evidence mixes a valid item with one that does not exist, so the call has
        // both results and errors.
        final UpdateEvidenceRequest request = UpdateEvidenceRequest.builder()
                .dashboards(List.of(dashboardId, "5f0000000000000000000000"))
                .events(List.of("evt-1", "evt-2"))
                .logs(List.of(new EvidenceLog("msg-1", "graylog_0", null), new EvidenceLog("msg-9", "graylog_0", null)))
                .build();
        // Errors are collected per item and the valid items are still added.
        final List<String> errors = as(USER, () -> resource.addEvidence(inv.id(), request, searchUser())).errors();
        assertTrue(errors.contains("Unable to find dashboard with ID ['5f0000000000000000000000'] to add as evidence."), errors.toString());
        assertTrue(errors.contains("Unable to find event with ID ['evt-2'] to add as evidence."), errors.toString());
        assertTrue(errors.stream().anyMatch(error -> error.startsWith("Unable to find log [EvidenceLog[id=msg-9")), errors.toString());

        final InvestigationDetails details = details(inv.id());
        assertEquals(List.of("Ops"), details.dashboards().stream().map(view -> view.title()).toList());
        assertEquals(List.of("evt-1"), details.events().stream().map(EventDto::id).toList());
        assertEquals(Set.of("msg-1"), details.logs().stream().map(EvidenceLog::id).collect(Collectors.toSet()));
        // The asset comes from msg-1's associated_assets, not from anything in the request.
        assertEquals(List.of("web-1"), details.associatedAssets().stream().map(asset -> asset.name()).toList());
        assertEquals(2, collection("gl-security-investigations_0").countDocuments(new Document("investigation_id", inv.id())));
        // Adding the first evidence records these four metrics on the investigation.
        assertEquals(Set.of("open", "time_to_first_response", "dwell_time", "time_to_detect"), stored(inv.id()).recordedMetrics());

        as(USER, () -> resource.updateEvidence(inv.id(), UpdateEvidenceRequest.builder().logs(List.of(new EvidenceLog("msg-2", "graylog_0", null))).build(), searchUser()));
        // updateEvidence adds msg-2 beside msg-1 rather than replacing the logs.
        assertEquals(2, stored(inv.id()).logs().size());
        // The bulk form adds the same events to each listed investigation.
        assertEquals(List.of(), as(USER, () -> resource.addEvidence(BulkAddEvidenceRequest.builder()
                .investigationIds(List.of(other.id())).events(List.of("evt-1")).build(), searchUser())).errors());
        assertEquals(Set.of("evt-1"), stored(other.id()).events());
        // The first response is recorded once for inv even though its evidence changed again.
        assertEquals(1, collection("gl-security-investigations-metrics_0").countDocuments(
                new Document("investigation_id", inv.id()).append("action", "time_to_first_response")));

        // Logs are removed by id, whatever index the request names; dashboards are removed by id.
        resource.removeEvidence(inv.id(), UpdateEvidenceRequest.builder().logs(List.of(new EvidenceLog("msg-1", "any", null)))
                .dashboards(List.of(dashboardId)).build(), searchUser());
        assertEquals(Set.of(new EvidenceLog("msg-2", "graylog_0", null)), stored(inv.id()).logs());
        assertTrue(stored(inv.id()).dashboards().isEmpty());
    }

    @Test
    void storesOnlyTheLogsFoundInTheirOwnIndex() {
        final Investigation inv = create("Logs", null, null);
        as(USER, () -> resource.addEvidence(inv.id(), UpdateEvidenceRequest.builder().logs(List.of(
                new EvidenceLog("msg-1", "graylog_0", null), new EvidenceLog("msg-1", "graylog_1", null))).build(), searchUser()));
        // msg-1 exists only in graylog_0, so the entry naming graylog_1 is not stored.
        assertEquals(Set.of(new EvidenceLog("msg-1", "graylog_0", null)), stored(inv.id()).logs());
    }

    @Test
    void findsSimilarEvidence() throws Exception {
        final Investigation inv = create("Similar", null, null);
        as(USER, () -> resource.addEvidence(inv.id(), UpdateEvidenceRequest.builder().events(List.of("evt-1"))
                .logs(List.of(new EvidenceLog("msg-2", "graylog_0", null))).build(), searchUser()));
        final SimilarEvidenceResponse forMessage = as(USER, () -> resource.similarMessageEvidence(inv.id(), "graylog_0", "msg-1", searchUser()));
        // msg-2 shares user and streams with msg-1, and evt-1 shares the user field.
        assertEquals(Set.of("user", "streams"), forMessage.messages().get(0).matchingFields());
        assertEquals(Set.of("user"), forMessage.events().get(0).matchingFields());
        final SimilarEvidenceResponse forEvent = as(USER, () -> resource.similarEventEvidence(inv.id(), "evt-1", searchUser()));
        // evt-1 is itself the investigation's only event evidence, so no similar event is listed.
        assertEquals(List.of(), forEvent.events());
        assertEquals(Set.of("user"), forEvent.messages().get(0).matchingFields());
        // The service throws the graylog2 NotFoundException, not the JAX-RS one the resource uses.
        assertEquals("Unable to find event with id evt-2", assertThrows(org.graylog2.database.NotFoundException.class,
                () -> service.similarEvidenceForEvent(inv.id(), "evt-2", TestServer.as(USER, SecurityUtils::getSubject), searchUser())).getMessage());
    }

    @Test
    void listsAssignableUsersAndTeamsAndExports() {
        assertTrue(as(USER, () -> resource.getInvestigationUsers(context())).users().stream().anyMatch(user -> user.username().equals(USER)));
        // The reader is not offered as an assignee.
        assertTrue(as(USER, () -> resource.getInvestigationUsers(context())).users().stream().noneMatch(user -> user.username().equals(TestServer.READER)));
        collection("teams").deleteMany(new Document());
        collection("teams").insertMany(List.of(new Document("name", "Blue").append("users", List.of(userId)), new Document("name", "Red").append("users", List.of())));
        // Only teams that contain the user are listed, so Red, with no members, is left out.
        assertEquals(Set.of("Blue"), as(USER, () -> resource.getInvestigationTeams(context())).teams().stream().map(team -> team.name()).collect(Collectors.toSet()));

        create("Beta", 1, "open");
        create("Alpha", 2, "open");
        final Investigation archived = create("Gamma", 2, "open");
        // Gamma is archived before the export and does not appear in it.
        resource.archive(archived.id(), true);
        final Response export = as(USER, () -> resource.export(new InvestigationsExportRequest(List.of("name", "priority"), 10,
                List.of(new AttributeFilter("status", "open")), List.of(new Sort("name", Sort.Order.ASC))), "text/csv", "cases.csv"));
        // The export keeps the open, unarchived investigations, sorted by name, with the requested
        // columns quoted in order.
        assertEquals("\"name\",\"priority\"\n\"Alpha\",\"2\"\n\"Beta\",\"1\"\n", export.getEntity());
        assertEquals("attachment; filename=cases.csv", export.getHeaderString("Content-Disposition"));
    }

    @Test
    void handlesAlertsAndMailsAssignees() throws Exception {
        // The event id evt-1 matches the seeded event in the index.
        final EventDto event = new EventDto("evt-1", "def-1", T0, null, null, List.of(), "Brute force", Map.of(), Set.of(), false, 1, null);
        // The config's investigation id names no investigation, so the service generates one,
        // named from the definition title with " (Auto Generated)".
        final Investigation generated = service.handleAlertNotification(new EventNotificationContext("n-1",
                new CreateInvestigationNotificationConfig("create-investigation", false, new ObjectId().toHexString(), 2, "open", null),
                event, Optional.of(EventDefinitionDto.builder().id("def-1").title("Brute force").build())));
        assertEquals("Brute force (Auto Generated)", generated.name());
        assertEquals(Set.of("evt-1"), stored(generated.id()).events());
        assertEquals(Set.of(generated.id()), service.getInvestigationsForEvent("evt-1").stream().map(item -> item.id()).collect(Collectors.toSet()));
        // This time the config names the generated investigation, so evt-3 is added to it and no
        // new one is made.
        final Investigation again = service.handleAlertNotification(new EventNotificationContext("n-1",
                new CreateInvestigationNotificationConfig("create-investigation", false, generated.id(), null, null, null),
                new EventDto("evt-3", "def-1", T0, null, null, List.of(), "m", Map.of(), Set.of(), false, 1, null), Optional.empty()));
        assertEquals(generated.id(), again.id());
        // The map is keyed only by events that belong to some investigation; evt-9 belongs to
        // none.
        assertEquals(Set.of("evt-1", "evt-3"), service.getInvestigationsForEvents(List.of("evt-1", "evt-3", "evt-9")).keySet());

        // Successful updates return an empty error list; an unknown status returns an error
        // instead of throwing.
        assertEquals(List.of(), service.updatePriority(generated.id(), 1));
        assertEquals(List.of(generated.id()), service.getWithPriority(1));
        assertEquals(List.of("Invalid value for field: status"), service.updateStatus(generated.id(), "unknown"));
        service.updateSummary(generated.id(), "Contained.");
        assertEquals("Contained.", stored(generated.id()).summary());

        final GreenMail mail = TestServer.injector().getInstance(GreenMail.class);
        final int before = mail.getReceivedMessages().length;
        create("Quiet", null, null);
        // Notifications are off at first, so creating an assigned investigation sends no mail.
        assertEquals(before, mail.getReceivedMessages().length);
        service.enableNotifications(true);
        assertTrue(service.getConfig().enableAssignmentNotifications());
        create("Loud", null, null);
        // With notifications on, one mail goes to the assigned user's address.
        assertEquals(before + 1, mail.getReceivedMessages().length);
        assertEquals("ivy@example.org", mail.getReceivedMessages()[before].getAllRecipients()[0].toString());
    }

    /**
     * Reads the document straight from the database, past the resource's permission checks, so
     * tests see what was really stored.
     */
    private static Investigation stored(String id) {
        return TestServer.injector().getInstance(DBInvestigationService.class).get(id).orElseThrow();
    }
}
