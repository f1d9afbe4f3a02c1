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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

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
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.security.UserContext;

/** The investigation jobs behind the licence check: the resource from the injector, called as a signed-in user. */
class InvestigationsTest {
    private static final String USER = "investigator";
    private static final DateTime T0 = new DateTime(2026, 3, 1, 10, 0, DateTimeZone.UTC);
    private static String userId;
    private static String dashboardId;
    private static String assetId;

    private InvestigationResource resource;
    private InvestigationService service;

    @BeforeAll
    static void users() {
        TestServer.get();
        dashboardId = new ObjectId().toHexString();
        userId = TestServer.createUser(USER, "Ivy Investigator", "ivy@example.org",
                List.of("investigations:*", "eventdefinitions:read:def-1", "view:read:" + dashboardId));
    }

    @BeforeEach
    void setUp() {
        resource = TestServer.injector().getInstance(InvestigationResource.class);
        service = TestServer.injector().getInstance(InvestigationService.class);
        Stream.of("investigations", "investigation_priorities", "investigation_statuses", "views", "graylog_0", "gl-events_0",
                "gl-security-investigations_0", "gl-security-investigations-metrics_0", "assets", "cluster_config")
                .forEach(name -> collection(name).deleteMany(new Document()));
        collection("investigation_priorities").insertMany(List.of(new Document("priority", 1).append("text", "Low"),
                new Document("priority", 2).append("text", "High")));
        collection("investigation_statuses").insertMany(List.of(new Document("status", "open"), new Document("status", "closed")));
        collection("views").insertMany(List.of(
                new Document("_id", new ObjectId(dashboardId)).append("type", "DASHBOARD").append("title", "Ops").append("owner", "admin"),
                new Document("type", "SEARCH").append("title", "Hidden").append("owner", "admin")));
        assetId = TestServer.injector().getInstance(AssetService.class).createAsset(AssetDto.builder().name("web-1")
                .details(new MachineAsset.Details(null, List.of("web-1"), null, null)).build()).id();
        collection("graylog_0").insertMany(List.of(
                new Document("_id", "msg-1").append("timestamp", T0.toDate()).append("message", "login failed").append("source", "web-1")
                        .append("user", "bob").append("streams", List.of("s1")).append("associated_assets", List.of(assetId)),
                new Document("_id", "msg-2").append("timestamp", T0.plusMinutes(5).toDate()).append("message", "login failed again")
                        .append("source", "web-1").append("user", "bob").append("streams", List.of("s1"))));
        collection("gl-events_0").insertMany(List.of(
                event("evt-1", "def-1", T0.plusMinutes(10)), event("evt-2", "def-2", T0.plusMinutes(11))));
    }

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
        assertEquals("Unable to find priority '9' to assign to investigation.",
                assertThrows(BadRequestException.class, () -> create("x", 9, null)).getMessage());
        assertEquals("Unable to find status 'gone' to assign to investigation.",
                assertThrows(BadRequestException.class, () -> create("x", null, "gone")).getMessage());
        assertThrows(BadRequestException.class, () -> as(USER, () -> resource.create(
                new CreateInvestigationRequest("x", null, null, null, new ObjectId().toHexString()), context())));

        final Map<String, Object> page = as(USER, () -> resource.listInvestigations(1, 15, "", "status:open;priority:2", "UTC", "name", SortOrder.ASCENDING, false)).toMap();
        assertEquals(1, page.get("total"));
        assertEquals(2, as(USER, () -> resource.listInvestigations(1, 15, "", "", "UTC", "name", SortOrder.DESCENDING, false)).toMap().get("total"));
        final String today = DateTime.now(DateTimeZone.forID("Pacific/Kiritimati")).toString("yyyy-MM-dd");
        assertEquals(2, as(USER, () -> resource.listInvestigations(1, 15, "", "created_at:" + today, "Pacific/Kiritimati", "name", SortOrder.ASCENDING, false)).toMap().get("total"));
        assertEquals(0, as(USER, () -> resource.listInvestigations(1, 15, "", "created_at:2020-01-01", "UTC", "name", SortOrder.ASCENDING, false)).toMap().get("total"));
        assertEquals(0, as(USER, () -> resource.listInvestigations(1, 15, "Break", "", "UTC", "name", SortOrder.ASCENDING, true)).toMap().get("total"));
        assertEquals(Set.of("open", "closed"), Set.copyOf((List<?>) resource.getFilterOptions(new InvestigationFilterOptionsRequest(false, List.of("status"))).values().get("status")));

        final InvestigationDetails details = details(created.id());
        assertEquals("Ivy Investigator", details.notes().get(0).createdBy());
        assertEquals("Unable to find investigation.", assertThrows(NotFoundException.class, () -> details(new ObjectId().toHexString())).getMessage());
    }

    @Test
    void editsArchivesAndDeletes() {
        final Investigation one = create("One", 2, "open");
        final Investigation two = create("Two", null, null);
        assertEquals(List.of("Investigation name cannot be blank.", "Invalid value for field: priority"),
                as(USER, () -> resource.editInvestigation(one.id(), new UpdateInvestigationRequest(" ", 7, null, null, null))).errors());
        assertEquals(List.of(), as(USER, () -> resource.editInvestigation(one.id(), new UpdateInvestigationRequest("Uno", 0, " ", null, null))).errors());
        final Investigation edited = stored(one.id());
        assertEquals("Uno", edited.name());
        assertNull(edited.priority());
        assertEquals("", edited.status());

        final List<String> bulkErrors = resource.bulkEditInvestigations(new BulkUpdateRequests(List.of(
                new BulkUpdateRequest(two.id(), null, 1, "closed", null, null),
                new BulkUpdateRequest(new ObjectId().toHexString(), "x", null, null, null, null)))).errors();
        assertEquals(1, bulkErrors.size());
        assertEquals("closed", stored(two.id()).status());

        assertThrows(NotFoundException.class, () -> resource.archive(new ObjectId().toHexString(), true));
        assertEquals(List.of(), resource.bulkArchive(new BulkUpdateRequests(List.of(new BulkUpdateRequest(one.id(), null, null, null, null, null)))).errors());
        assertTrue(stored(one.id()).archived());
        assertEquals(List.of("Investigation 'Uno' is archived and cannot be changed."),
                resource.bulkDeleteInvestigations(new BulkInvestigationRequest(List.of(one.id()))).errors());
        assertThrows(BadRequestException.class, () -> service.addNewNote(one.id(), "late", userId));
        assertThrows(NotFoundException.class, () -> resource.deleteInvestigation(new ObjectId().toHexString(), context()));
        assertThrows(NotFoundException.class, () -> resource.deleteInvestigation(one.id(), context()));

        resource.archive(one.id(), false);
        assertEquals(200, resource.deleteInvestigation(one.id(), context()).getStatus());
        assertEquals(List.of(), resource.bulkDeleteInvestigations(new BulkInvestigationRequest(List.of(two.id()))).errors());
        assertEquals(0, collection("investigations").countDocuments());
    }

    private static Investigation stored(String id) {
        return TestServer.injector().getInstance(DBInvestigationService.class).get(id).orElseThrow();
    }
}
