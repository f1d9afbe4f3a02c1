package org.zennoren.plugins.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.collection;
import static org.zennoren.plugins.TestServer.injector;
import static org.zennoren.plugins.TestServer.searchUser;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.Response;

import java.net.http.HttpResponse;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.NotFoundException;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportFrontendService;
import org.zennoren.plugins.report.api.ReportSummaryDTO;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.migrations.V20171012124000_AddReportUser;
import org.zennoren.plugins.report.rest.ReportResource;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportDeliveryRequest;
import org.zennoren.plugins.report.rest.requests.ReportPositionsRequest;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportResponse;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.shares.UnwrappedCreateEntityRequest;

/**
 * The report REST resource and services, called from the running server's injector behind the
 * licence check, on dashboards and messages stored here.
 */
class ReportsTest {
    private static final String WIDGET = "w-web";
    private static final String OTHER_WIDGET = "w-all";
    private static final String PNG = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});

    private ReportResource resource;
    private SearchUser admin;
    private String dashboardId;
    private String searchId;

    @BeforeEach
    void setUp() {
        List.of("reports", "report_history", "views", "searches", "messages", "grants", "recent_activity")
                .forEach(name -> collection(name).deleteMany(new Document()));
        resource = injector().getInstance(ReportResource.class);
        admin = searchUser(ADMIN);

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        collection("messages").insertMany(List.of(
                new Document("timestamp", now.minusMinutes(3).toDate()).append("source", "web").append("message", "GET /"),
                new Document("timestamp", now.minusMinutes(2).toDate()).append("source", "db").append("message", "slow query"),
                new Document("timestamp", now.minusMinutes(1).toDate()).append("source", "web").append("message", "GET /login")));

        final Document search = new Document("queries", List.of(new Document("id", "q1").append("search_types", List.of(
                        new Document("type", "messages").append("id", "st-web").append("limit", 10)
                                .append("query", new Document("type", "elasticsearch").append("query_string", "source:$src$")),
                        new Document("type", "messages").append("id", "st-all").append("limit", 10)))))
                .append("parameters", List.of(new Document("name", "src").append("default_value", "web")))
                .append("owner", ADMIN);
        collection("searches").insertOne(search);
        searchId = search.getObjectId("_id").toHexString();
        final Document state = new Document("titles", new Document("widget", new Document(WIDGET, "Web requests")))
                .append("widgets", List.of(
                        new Document("id", WIDGET).append("type", "messages")
                                .append("query", new Document("type", "elasticsearch").append("query_string", "source:$src$")),
                        new Document("id", OTHER_WIDGET).append("type", "messages")))
                .append("widget_mapping", new Document(WIDGET, List.of("st-web")).append(OTHER_WIDGET, List.of("st-all")));
        final Document dashboard = new Document("type", "DASHBOARD").append("title", "Traffic").append("search_id", searchId)
                .append("owner", ADMIN).append("state", new Document("q1", state));
        collection("views").insertOne(dashboard);
        dashboardId = dashboard.getObjectId("_id").toHexString();
    }

    private ReportRequest request(String title, String logo, List<String> widgetIds, List<ReportWidgetPosition> positions) {
        return ReportRequest.create(title, "Subtitle", logo, "Description",
                widgetIds.stream().map(id -> ReportWidgetReference.create(dashboardId, id, null, null, null)).toList(),
                positions, ReportDelivery.builder().recipients(List.of("ops@example.org")).subject("Traffic").build(),
                Optional.of(DateTimeZone.forID("Europe/Berlin")), null, Map.of(), false, false);
    }

    private ReportConfiguration create(ReportRequest request, SearchUser user) throws NotFoundException {
        return (ReportConfiguration) resource.create(new UnwrappedCreateEntityRequest<>(request, null), user).getEntity();
    }

    @Test
    void answersWithTheLicenceErrorOverHttp() {
        final HttpResponse<String> response = call("GET", "reports");
        assertEquals(402, response.statusCode());
        assertTrue(response.body().contains("Reporting functionality is disabled due to missing license!"));
    }

    @Test
    void createsReadsListsUpdatesAndDeletesReports() throws Exception {
        final Response created = resource.create(new UnwrappedCreateEntityRequest<>(request("Traffic report", null, List.of(WIDGET), null), null), admin);
        assertEquals(201, created.getStatus());
        final ReportConfiguration report = (ReportConfiguration) created.getEntity();
        assertTrue(created.getLocation().getPath().endsWith("/api/reports/" + report.id()), created.getLocation().toString());

        final ReportResponse full = resource.get(report.id(), admin);
        assertEquals("Traffic report", full.report().title());
        assertEquals(Optional.of("Web requests"), full.widgets().get(0).title());
        assertEquals(Set.of("src"), full.parameters().keySet());
        assertEquals("Subtitle", resource.getShort(report.id(), admin).report().subtitle());
        final ReportSummaryDTO summary = resource.getSummary(report.id(), admin);
        assertEquals("Europe/Berlin", summary.timezone());
        assertEquals(admin.getUser().getFullName(), summary.ownerFullName());
        assertEquals(1, resource.list(admin).total());
        assertEquals(List.of("Traffic report"), resource.reports(1, 50, "title", SortOrder.ASCENDING, "traffic", List.of(), admin)
                .elements().stream().map(ReportSummaryDTO::title).toList());
        assertEquals(0, resource.reports(1, 50, "title", SortOrder.ASCENDING, "nothing", List.of(), admin).total());
        assertEquals(Set.of(report.id()), resource.byDashboardId(dashboardId));
        assertEquals(Set.of(report.id()), resource.byWidgetId(dashboardId, WIDGET));
        assertEquals(Set.of(), resource.byWidgetId(dashboardId, OTHER_WIDGET));
        assertEquals(Set.of(report.id()), resource.byWidgetIds(dashboardId, List.of(OTHER_WIDGET, WIDGET)));

        final ReportResponse updated = resource.update(report.id(), request("Renamed", null, List.of(WIDGET, OTHER_WIDGET), null), admin);
        assertEquals(List.of(WIDGET, OTHER_WIDGET), updated.report().widgets().stream().map(w -> w.dashboardWidgetId()).toList());
        final ReportDelivery delivery = ReportDelivery.builder().recipients(List.of("a@example.org")).format(ReportDelivery.Format.CSV).build();
        assertEquals(delivery, resource.updateDelivery(report.id(), new ReportDeliveryRequest(delivery), admin).report().delivery());
        assertEquals("Renamed", resource.get(report.id(), admin).report().title());

        resource.delete(report.id(), admin);
        assertThrows(NotFoundException.class, () -> resource.get(report.id(), admin));
        assertThrows(NotFoundException.class, () -> resource.get(new ObjectId().toHexString(), admin));
        final ReportRequest unknownDashboard = ReportRequest.create("x", null, null, null,
                List.of(ReportWidgetReference.create(new ObjectId().toHexString(), WIDGET, null, null, null)),
                null, null, Optional.empty(), null, Map.of(), false, false);
        assertThrows(NotFoundException.class, () -> create(unknownDashboard, admin));
        assertThrows(BadRequestException.class, () -> create(request(" ", null, List.of(WIDGET), null), admin));
        assertEquals(0, collection("reports").countDocuments());
    }

    @Test
    void keepsADataUrlLogoAndRefusesOtherTextAndLargeImages() throws Exception {
        final ReportConfiguration withLogo = create(request("Logo", PNG, List.of(WIDGET), null), admin);
        assertEquals(Map.of("logo", PNG), resource.getLogo(withLogo.id(), admin).getEntity());
        final ReportConfiguration withoutLogo = create(request("No logo", null, List.of(WIDGET), null), admin);
        assertEquals(Map.of("logo", ""), resource.getLogo(withoutLogo.id(), admin).getEntity());

        assertThrows(BadRequestException.class, () -> create(request("Text", "not an image", List.of(WIDGET), null), admin));
        assertThrows(BadRequestException.class, () -> create(request("Gif", "data:image/gif;base64,R0lG", List.of(WIDGET), null), admin));
        final String large = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(new byte[2 * 1024 * 1024 + 1]);
        assertThrows(BadRequestException.class, () -> create(request("Large", large, List.of(WIDGET), null), admin));
        assertThrows(BadRequestException.class, () -> resource.update(withLogo.id(), request("Large", large, List.of(WIDGET), null), admin));
        assertEquals(Map.of("logo", PNG), resource.getLogo(withLogo.id(), admin).getEntity());
    }

    @Test
    void givesEachWidgetTheResultOfItsSearch() throws Exception {
        final ReportConfiguration report = create(request("Values", null, List.of(WIDGET, OTHER_WIDGET), null), admin);

        final List<ReportFrontendService.ReportingWidgetResult> values = resource.reportValues(admin, ExecutionState.builder().build(), report.id());
        assertEquals(List.of(WIDGET, OTHER_WIDGET), values.stream().map(ReportFrontendService.ReportingWidgetResult::widgetId).toList());
        assertEquals(List.of("GET /login", "GET /"), messagesOf(values.get(0)));
        assertEquals(3, messagesOf(values.get(1)).size());

        final List<ReportFrontendService.ReportingWidgetResult> adhoc = resource.adhocReportValues(admin, new ReportResource.AdhocReportRequest(List.of(
                ReportWidgetReference.create(new ObjectId().toHexString(), WIDGET, null, null, null),
                ReportWidgetReference.create(dashboardId, WIDGET, null, null, null)), ExecutionState.builder()
                .withParameterBindings(Map.of("src", new org.zennoren.plugins.views.search.Parameter.Binding("value", "db"))).build()));
        assertTrue(adhoc.get(0).result().result().isEmpty());
        assertTrue(adhoc.get(0).result().errors().iterator().next().description().contains("Unable to find dashboard"));
        assertEquals(List.of("slow query"), messagesOf(adhoc.get(1)));
        assertTrue(injector().getInstance(ObjectMapper.class).writeValueAsString(adhoc).contains("Unable to find dashboard"));

        final ReportFrontendService.WidgetDetailsResponse details = injector().getInstance(ReportFrontendService.class)
                .getReportDashboardWidgets(admin, List.of(ReportWidgetReference.create(dashboardId, WIDGET, null, null, null)));
        assertEquals("messages", details.widgets().get(0).type());
        assertEquals(Map.of("src", searchId), details.searchIds());
        assertEquals(List.of("src"), details.parameters().get(WIDGET).stream().map(p -> p.name()).toList());
    }

    private static List<Object> messagesOf(ReportFrontendService.ReportingWidgetResult result) {
        final MessageList.Result messages = (MessageList.Result) result.result().result().iterator().next();
        return messages.messages().stream().map(m -> m.message().get("message")).toList();
    }

    @Test
    void refusesUsersWithoutTheReportPermissions() throws Exception {
        final ReportConfiguration report = create(request("Secret", null, List.of(WIDGET), null), admin);
        TestServer.createUser("report-reader", "Report Reader", "rr@example.org", List.of("report:read", "view:read"));
        final SearchUser reportReader = searchUser("report-reader");
        assertThrows(ForbiddenException.class, () -> create(request("Mine", null, List.of(WIDGET), null), reportReader));
        assertEquals("Secret", resource.get(report.id(), reportReader).report().title());
        assertThrows(ForbiddenException.class, () -> resource.delete(report.id(), reportReader));
        assertThrows(ForbiddenException.class, () -> resource.generateReport(report.id(), reportReader, "x.pdf"));
        assertThrows(ForbiddenException.class, () -> resource.sendReport(reportReader, report.id()));

        final String granteeId = TestServer.createUser("grantee", "Grantee", "g@example.org", List.of());
        final SearchUser grantee = searchUser("grantee");
        assertThrows(ForbiddenException.class, () -> resource.get(report.id(), grantee));
        assertEquals(0, resource.list(grantee).total());
        collection("grants").insertOne(new Document("grantee", "grn::::user:" + granteeId).append("capability", "view")
                .append("target", "grn::::report:" + report.id()));
        assertEquals("Secret", resource.getSummary(report.id(), grantee).title());
        assertEquals(1, resource.list(grantee).total());
    }

    @Test
    void keepsThePositionsOfTheSelectedWidgetsOnUpdate() throws Exception {
        final List<ReportWidgetPosition> positions = List.of(new ReportWidgetPosition(WIDGET, 1, 1), new ReportWidgetPosition(OTHER_WIDGET, 2, 1));
        final ReportConfiguration report = create(request("Positions", null, List.of(WIDGET, OTHER_WIDGET), positions), admin);

        assertEquals(positions, resource.update(report.id(), request("Positions", null, List.of(WIDGET, OTHER_WIDGET), List.of()), admin).report().positions());
        assertEquals(List.of(positions.get(1)), resource.update(report.id(), request("Positions", null, List.of(OTHER_WIDGET), null), admin).report().positions());
        final List<ReportWidgetPosition> moved = List.of(new ReportWidgetPosition(OTHER_WIDGET, 1, 2), new ReportWidgetPosition(WIDGET, 3, 3));
        assertEquals(moved, resource.updatePositions(report.id(), new ReportPositionsRequest(moved), admin).report().positions());
        assertEquals(List.of(new ReportWidgetPosition(OTHER_WIDGET, 1, 2)),
                resource.update(report.id(), request("Positions", null, List.of(OTHER_WIDGET), null), admin).report().positions());
    }

    @Test
    void showsTheLastGenerationOfEachReport() throws Exception {
        final ReportConfiguration generated = create(request("Generated", null, List.of(WIDGET), null), admin);
        final ReportConfiguration never = create(request("Never", null, List.of(WIDGET), null), admin);
        final ReportHistoryService history = injector().getInstance(ReportHistoryService.class);
        final ZonedDateTime last = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        history.save(new ReportHistory(null, generated.id(), last.minusDays(1), ReportStatus.SUCCESS, null));
        history.save(new ReportHistory(null, generated.id(), last, ReportStatus.FAILURE, "browser gone"));
        history.save(new ReportHistory(null, generated.id(), last.minusDays(2), ReportStatus.SUCCESS, null));

        final ReportSummaryDTO summary = resource.getSummary(generated.id(), admin);
        assertEquals(last.toInstant().toEpochMilli(), summary.lastGeneratedAt().getMillis());
        assertEquals(ReportStatus.FAILURE, summary.status());
        assertNull(resource.getSummary(never.id(), admin).lastGeneratedAt());
        assertNull(resource.getSummary(never.id(), admin).status());

        final List<ReportSummaryDTO> page = resource.reports(1, 50, "title", SortOrder.ASCENDING, null, null, admin).elements();
        assertEquals(List.of("Generated", "Never"), page.stream().map(ReportSummaryDTO::title).toList());
        assertEquals(ReportStatus.FAILURE, page.get(0).status());
        assertEquals(new Date(last.toInstant().toEpochMilli()), page.get(0).lastGeneratedAt().toDate());
        assertNull(page.get(1).lastGeneratedAt());
    }

    @Test
    void addsTheReportRolesAndUserOnce() {
        final List<String> roles = List.of("Report Manager", "Report System (Internal)");
        roles.forEach(role -> assertEquals(1, collection("roles").countDocuments(new Document("name", role))));
        assertEquals(1, collection("users").countDocuments(new Document("username", "report_user")));
        assertEquals(1, collection("migrations").countDocuments(new Document("name", V20171012124000_AddReportUser.class.getName())));

        injector().getInstance(V20171012124000_AddReportUser.class).upgrade();
        roles.forEach(role -> assertEquals(1, collection("roles").countDocuments(new Document("name", role))));
        assertEquals(1, collection("users").countDocuments(new Document("username", "report_user")));
        assertTrue(TestServer.user("report_user").getPermissions().containsAll(List.of("report:read", "streams:read")));
    }
}
