/*
 * Exercises the security event REST resources directly: each is fetched from the test server's
 * injector and called inside as(), so it runs as the signed-in analyst against a store reset
 * before every test. setUp writes four indexed events relative to the current time: e1 is an alert
 * with high risk and MITRE tags, e2 a plain low-risk event, e3 a system notification and e4 comes
 * from definition def-2, which the analyst may not read. Searches, upserts, bulk edits, filter
 * options, histograms, notification runs and the search validator are then checked through their
 * return values and through the stored records and metric documents they leave behind.
 */
package org.zennoren.plugins.securityapp.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.as;
import static org.zennoren.plugins.TestServer.collection;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.search.EventsHistogramResult;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptionsRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventHistogramResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResult;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventSummary;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsSearchRequest;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;

/** The security event jobs behind the licence check: the resources from the injector, called as a signed-in user. */
class SecurityEventsTest {
    private static final String USER = "analyst";
    /**
     * Set once in users() and shared by every test; it is the id the upserts and owner filters
     * use.
     */
    private static String userId;

    private SecurityEventResource events;
    private SecurityEventHistogramResource histograms;
    private SecurityEventNotificationResource notifications;
    private DateTime now;

    @BeforeAll
    static void users() {
        TestServer.get();
        // The analyst may read definition def-1 but not def-2, and stream-1 but not stream-2;
        // since e4 differs from the others mainly by its def-2 definition, this is what keeps e4
        // out of searches, filter options and openEvent.
        userId = TestServer.createUser(USER, "Ana Lyst", "ana@example.org", List.of("security_event:*", "eventdefinitions:read:def-1",
                "streams:read:stream-1", "streams:read:000000000000000000000002", "streams:read:000000000000000000000003", "investigations:*"));
    }

    @BeforeEach
    void setUp() {
        // The resources come from the injector per test; the data under them is wiped by the next
        // step.
        events = TestServer.injector().getInstance(SecurityEventResource.class);
        histograms = TestServer.injector().getInstance(SecurityEventHistogramResource.class);
        notifications = TestServer.injector().getInstance(SecurityEventNotificationResource.class);
        // Every collection a test writes to is emptied first, so counts such as the metric records
        // start at zero in each test.
        Stream.of("security_events", "gl-events_0", "event_notifications", "investigations", "lut_entries", "streams", "teams",
                "gl-security-investigations-metrics_0").forEach(name -> collection(name).deleteMany(new Document()));
        collection("streams").insertMany(List.of(new Document("_id", "stream-1"), new Document("_id", "stream-2")));
        // Timestamps are taken relative to now because the searches use a relative range of 3600
        // seconds; all four events lie 5 to 30 minutes back and so fall inside it.
        now = DateTime.now(DateTimeZone.UTC);
        // For e3 the trailing append reuses the key event() already set, replacing aggregation-v1
        // with the system notification type.
        collection("gl-events_0").insertMany(List.of(
                event("e1", "def-1", now.minusMinutes(30), true, 3, 80.0, new Document("sigma_rule_tag_1", "attack.initial_access")
                        .append("sigma_rule_tag_2", "attack.t1059").append("user", "bob")),
                event("e2", "def-1", now.minusMinutes(20), false, 1, 10.0, new Document("user", "alice")),
                event("e3", "def-1", now.minusMinutes(10), false, 2, 0.0, new Document()).append("event_definition_type", "system-notifications-v1"),
                event("e4", "def-2", now.minusMinutes(5), false, 2, 0.0, new Document())));
    }

    /**
     * Builds an indexed event in the shape the search reads: stream-1 as its only source stream,
     * extra fields nested under fields and the risk under scores.normalized_risk.
     */
    private static Document event(String id, String definition, DateTime time, boolean alert, int priority, double risk, Document fields) {
        return new Document("_id", id).append("event_definition_id", definition).append("event_definition_type", "aggregation-v1")
                .append("timestamp", time.toDate()).append("alert", alert).append("priority", priority).append("message", "event " + id)
                .append("source_streams", List.of("stream-1")).append("fields", fields).append("scores", new Document("normalized_risk", risk));
    }

    private SearchUser searchUser() {
        return TestServer.searchUser(USER);
    }

    /**
     * Empty query, last hour, descending order in UTC; only the filter, sort field and paging vary
     * between calls.
     */
    private static SecurityEventsSearchRequest request(SecurityEventsFilter filter, String sort, int page, int perPage) {
        return new SecurityEventsSearchRequest("", new RelativeRange(3600), page, perPage, sort, SortOrder.DESCENDING, DateTimeZone.UTC, filter);
    }

    /**
     * Fills only the status and owner slots of the eight-argument filter and leaves the other six
     * null.
     */
    private static SecurityEventsFilter filter(Set<SecurityEvent.Status> status, Set<String> owner) {
        return new SecurityEventsFilter(null, status, owner, null, null, null, null, null);
    }

    @SuppressWarnings("unchecked")
    private List<SecurityEventSummary> search(SecurityEventsSearchRequest request) {
        // The unchecked cast relies on the result map holding the summaries under the
        // security_events key.
        return (List<SecurityEventSummary>) as(USER, () -> events.search(searchUser(), request)).toMap().get("security_events");
    }

    private static List<String> ids(List<SecurityEventSummary> summaries) {
        return summaries.stream().map(SecurityEventSummary::eventId).toList();
    }

    /**
     * Sends a status and an owner with the third request field null; the returned Response is 201
     * when the record is first stored and 200 afterwards.
     */
    private Response upsert(String eventId, SecurityEvent.Status status, String owner) {
        return as(USER, () -> events.upsertEvent(eventId, new UpdateSecurityEventRequest(status, owner, null), searchUser()));
    }

    @Test
    void searchesIndexedEventsAndStoredRecords() {
        // An unknown sort field still yields results, newest first: e2 at 20 minutes back before
        // e1 at 30. e3, a system notification, and e4, from the unreadable def-2, are left out.
        assertEquals(List.of("e2", "e1"), ids(search(request(SecurityEventsFilter.empty(), "nonsense", 1, 10))));
        upsert("e1", SecurityEvent.Status.INVESTIGATING, userId);
        // Sorted by timestamp descending, index 0 is e2 and index 1 is e1.
        final List<SecurityEventSummary> all = search(request(SecurityEventsFilter.empty(), "timestamp", 1, 10));
        assertEquals(SecurityEvent.Status.INVESTIGATING, all.get(1).status());
        // e2 has no stored record yet and still reports NEW, so unstored events take that status.
        assertEquals(SecurityEvent.Status.NEW, all.get(0).status());
        // Status filters cover stored and unstored events alike: NEW matches e2, which has no
        // record, and INVESTIGATING matches only e1.
        assertEquals(List.of("e2"), ids(search(request(filter(Set.of(SecurityEvent.Status.NEW), null), "timestamp", 1, 10))));
        assertEquals(List.of("e1"), ids(search(request(filter(Set.of(SecurityEvent.Status.INVESTIGATING), null), "timestamp", 1, 10))));
        // Owner filtering finds e1 only, since e2 has no stored owner.
        assertEquals(List.of("e1"), ids(search(request(filter(null, Set.of(userId)), "timestamp", 1, 10))));
        // ONLY keeps the one event stored with alert true.
        assertEquals(List.of("e1"), ids(search(request(new SecurityEventsFilter(Optional.of(SecurityEventsFilter.Alerts.ONLY), null, null, null, null, null, null, null), "timestamp", 1, 10))));
        // The fifth slot holds priorities as strings; "1" matches e2, whose priority is 1, while
        // e1 has 3.
        assertEquals(List.of("e2"), ids(search(request(new SecurityEventsFilter(null, null, null, null, Set.of("1"), null, null, null), "timestamp", 1, 10))));
        // The last slot is a risk threshold: only e1's normalized risk of 80 passes 50, e2 has 10.
        assertEquals(List.of("e1"), ids(search(request(new SecurityEventsFilter(null, null, null, null, null, null, null, Optional.of(50)), "timestamp", 1, 10))));
        // Page 2 with one item per page skips e2 and returns the second result, e1.
        assertEquals(List.of("e1"), ids(search(request(SecurityEventsFilter.empty(), "timestamp", 2, 1))));
        // Sorting by the nested risk field puts e1 at 80 ahead of e2 at 10.
        assertEquals(List.of("e1", "e2"), ids(search(new SecurityEventsSearchRequest("", new RelativeRange(3600), 1, 10, "scores.normalized_risk",
                SortOrder.DESCENDING, DateTimeZone.UTC, SecurityEventsFilter.empty()))));
    }

    @Test
    void opensReadsAndUpsertsSecurityEvents() {
        // A fresh ObjectId names no user, so the owner is refused with a bad request and no record
        // is written, as the next line checks.
        assertThrows(BadRequestException.class, () -> upsert("e2", SecurityEvent.Status.NEW, new ObjectId().toHexString()));
        assertEquals(0, collection("security_events").countDocuments(new Document("event_id", "e2")));
        final SecurityEvent opened = as(USER, () -> events.openEvent(new CreateSecurityEventRequest("e2", SecurityEvent.Status.NEW, null, "first")));
        assertNotNull(opened.openedAt());
        // Opening writes one metric document with action open to the metrics index.
        assertEquals(Set.of("open"), Set.copyOf(collection("gl-security-investigations-metrics_0").distinct("action", String.class).into(new java.util.ArrayList<>())));
        // e4 cannot be opened; its def-2 definition is outside the analyst's permissions and the
        // call fails with a bad request.
        assertThrows(BadRequestException.class, () -> as(USER, () -> events.openEvent(new CreateSecurityEventRequest("e4", null, null, null))));
        assertThrows(NotFoundException.class, () -> as(USER, () -> events.getSecurityEvent("nope")));
        // e1 has no stored record, yet it can be read because it exists in the events index.
        assertEquals("e1", as(USER, () -> events.getSecurityEvent("e1")).securityEvent().eventId());

        // e1 was never stored in this test, so this first upsert creates the record and answers
        // 201.
        assertEquals(201, upsert("e1", SecurityEvent.Status.INVESTIGATING, null).getStatus());
        final Response closed = upsert("e1", SecurityEvent.Status.CLOSED, userId);
        assertEquals(200, closed.getStatus());
        final SecurityEvent closedEvent = (SecurityEvent) closed.getEntity();
        // openedAt is kept when closing, and closedAt is set alongside it.
        assertNotNull(closedEvent.openedAt());
        assertNotNull(closedEvent.closedAt());
        upsert("e1", SecurityEvent.Status.FALSE_POSITIVE, userId);
        // Moving from CLOSED to FALSE_POSITIVE records no second close metric, so exactly one
        // close document exists for e1.
        assertEquals(1, collection("gl-security-investigations-metrics_0").countDocuments(new Document("event_id", "e1").append("action", "close")));
        assertEquals("Failed to edit security event. Cannot reset a 'FALSE_POSITIVE' event status to 'NEW'",
                assertThrows(BadRequestException.class, () -> upsert("e1", SecurityEvent.Status.NEW, null)).getMessage());
        // An unknown owner is refused whatever the status change.
        assertThrows(BadRequestException.class, () -> upsert("e1", SecurityEvent.Status.CLOSED, new ObjectId().toHexString()));
        // Moving back to INVESTIGATING clears closedAt.
        assertNull(((SecurityEvent) upsert("e1", SecurityEvent.Status.INVESTIGATING, userId).getEntity()).closedAt());

        // Results keep the order of the requested ids and the unknown id is dropped without an
        // error.
        assertEquals(List.of("e2", "e1"), as(USER, () -> events.getSecurityEventsByIds(
                new SecurityEventResource.GetSecurityEventsByIdsRequest(List.of("e2", "nope", "e1")))).stream()
                .map(response -> response.securityEvent().eventId()).toList());
    }

    @Test
    void keepsTheOpenMetricOfARecordFirstStoredByAnUpsert() {
        // The record for e2 is first created by an upsert straight to CLOSED, yet it lists both
        // open and close among its recorded metrics.
        upsert("e2", SecurityEvent.Status.CLOSED, userId);
        assertEquals(Set.of("open", "close"), Set.copyOf(collection("security_events").find(new Document("event_id", "e2")).first()
                .getList("recorded_metrics", String.class)));
    }

    @Test
    void recordsTheFirstResponseOnlyOnAStatusChange() {
        as(USER, () -> events.openEvent(new CreateSecurityEventRequest("e2", SecurityEvent.Status.NEW, null, null)));
        // Setting only an owner while the status stays NEW records no first-response metric.
        upsert("e2", SecurityEvent.Status.NEW, userId);
        assertEquals(0, collection("gl-security-investigations-metrics_0").countDocuments(new Document("action", "time_to_first_response")));
        upsert("e2", SecurityEvent.Status.INVESTIGATING, userId);
        upsert("e2", SecurityEvent.Status.CLOSED, userId);
        // The change to INVESTIGATING records the first response; the later change to CLOSED adds
        // no second one.
        assertEquals(1, collection("gl-security-investigations-metrics_0").countDocuments(new Document("action", "time_to_first_response")));
    }

    @Test
    void updatesInBulkOnlyWhenEveryEventIsValid() {
        as(USER, () -> {
            events.setStatusForEvents(new SecurityEventResource.SetStatusForEvents(SecurityEvent.Status.INVESTIGATING, Set.of("e1", "e2")), searchUser());
            return null;
        });
        // Both events get a stored record in the INVESTIGATING state from one bulk call.
        assertEquals(2, collection("security_events").countDocuments(new Document("status", "INVESTIGATING")));
        assertThrows(IllegalArgumentException.class, () -> as(USER, () -> {
            // e4 is outside the analyst's definitions, so the whole call fails with
            // IllegalArgumentException.
            events.setOwnerForEvents(new SecurityEventResource.SetOwnerForEvents(userId, Set.of("e1", "e4")), searchUser());
            return null;
        }));
        // e1 received no owner either, which shows every event is checked before any is written.
        assertEquals(0, collection("security_events").countDocuments(new Document("owner", userId)));
        as(USER, () -> {
            events.addNotesForEvents(new SecurityEventResource.AddNotesForEvents("one", Set.of("e1")), searchUser());
            events.addNotesForEvents(new SecurityEventResource.AddNotesForEvents("two", Set.of("e1")), searchUser());
            return null;
        });
        // Notes from separate calls are joined with a newline in the order added.
        assertEquals("one\ntwo", collection("security_events").find(new Document("event_id", "e1")).first().getString("notes"));
        // This runs as the reader while still passing the analyst's SearchUser, so the refusal
        // comes from the current subject's permissions.
        assertThrows(ForbiddenException.class, () -> as(TestServer.READER, () -> {
            events.addNotesForEvents(new SecurityEventResource.AddNotesForEvents("x", Set.of("e1")), searchUser());
            return null;
        }));
    }

    @Test
    void listsUsersTeamsAndFilterOptions() {
        // At least two users can be assigned; the analyst is one of them.
        assertTrue(as(USER, () -> events.getInvestigationUsers(new org.zennoren.security.UserContext(TestServer.user(USER)))).users().size() >= 2);
        upsert("e1", SecurityEvent.Status.INVESTIGATING, userId);
        final SecurityEventFilterOptions options = as(USER, () -> events.getFilterOptions(searchUser(),
                new SecurityEventFilterOptionsRequest(List.of("owner", "status", "event_definition_id"), 3600)));
        assertEquals(Set.of(userId), options.owner());
        assertEquals(Set.of("INVESTIGATING"), options.status());
        // def-2 is missing although e4 exists in the index, because the analyst can't read it.
        assertEquals(Set.of("def-1"), options.eventDefinitionId());
        final SecurityEventFilterOptions definitionsOnly = as(USER, () -> events.getFilterOptions(searchUser(),
                new SecurityEventFilterOptionsRequest(List.of("event_definition_id"), 3600)));
        assertEquals(Set.of("def-1"), definitionsOnly.eventDefinitionId());
        // Run as the admin but with the reader's SearchUser, no definitions come back, so these
        // options follow the SearchUser argument rather than the current subject.
        assertEquals(Set.of(), as(TestServer.ADMIN, () -> events.getFilterOptions(TestServer.searchUser(TestServer.READER),
                new SecurityEventFilterOptionsRequest(List.of("event_definition_id"), 3600))).eventDefinitionId());
    }

    @Test
    void buildsHistograms() {
        final SecurityEventsSearchRequest all = request(SecurityEventsFilter.empty(), "timestamp", 1, 10);
        // Without the MITRE lookup entries the tactics histogram fails with 503 and status reports
        // it as unusable.
        assertThrows(ServiceUnavailableException.class, () -> as(USER, () -> histograms.tacticsHistogram(all)));
        assertEquals(false, histograms.status().usable());
        collection("lut_entries").insertMany(List.of(
                new Document("table", "mitre-attack-names").append("key", "TA0001").append("value", "Initial Access"),
                new Document("table", "mitre-attack-names").append("key", "T1059").append("value", "Command and Scripting Interpreter"),
                new Document("table", "mitre-attack-tactic-ids").append("key", "initial_access").append("value", "TA0001")));
        assertTrue(histograms.status().usable());
        // e1's tag attack.initial_access maps through the tactic-id table to TA0001 and through
        // the names table to Initial Access; e2 has no tag and counts under Other.
        assertEquals(Set.of("TA0001:Initial Access:1", "Other:Other:1"), as(USER, () -> histograms.tacticsHistogram(all)).tactics().stream()
                .map(tactic -> tactic.id() + ":" + tactic.tactic() + ":" + tactic.count()).collect(Collectors.toSet()));
        // e1's attack.t1059 tag maps to T1059 and its name in the same way, and e2 again counts as
        // Other.
        assertEquals(Set.of("T1059:Command and Scripting Interpreter:1", "Other:Other:1"), as(USER, () -> histograms.techniquesHistogram(all)).techniques().stream()
                .map(technique -> technique.id() + ":" + technique.technique() + ":" + technique.count()).collect(Collectors.toSet()));

        final EventsHistogramResult result = as(USER, () -> histograms.histogram(all));
        // One alert, e1, and one other event, e2, across all buckets; e3 and e4 are left out as in
        // the search.
        assertEquals(1, result.buckets().alerts().stream().mapToLong(EventsHistogramResult.Bucket::count).sum());
        assertEquals(1, result.buckets().events().stream().mapToLong(EventsHistogramResult.Bucket::count).sum());
        final String csv = (String) as(USER, () -> histograms.exportTacticsHistogram(all, "text/csv", "tactics.csv")).getEntity();
        // The CSV starts with a quoted header line; the second argument passes csv as the failure
        // message.
        assertTrue(csv.startsWith("\"Id\",\"Tactic\",\"Count\"\n"), csv);
        // An Accept list that includes text/csv beside a lower-weighted JSON type yields the same
        // CSV.
        assertEquals(csv, as(USER, () -> histograms.exportTacticsHistogram(all, "application/json;q=0.5, text/csv", "tactics.csv")).getEntity());

        upsert("e1", SecurityEvent.Status.INVESTIGATING, null);
        final EventsHistogramResult stored = as(USER, () -> histograms.histogram(new SecurityEventsSearchRequest("", new RelativeRange(600), 1, 10,
                "timestamp", SortOrder.DESCENDING, DateTimeZone.UTC, filter(Set.of(SecurityEvent.Status.INVESTIGATING), null))));
        assertEquals(0, stored.buckets().alerts().stream().mapToLong(EventsHistogramResult.Bucket::count).sum());
    }

    @Test
    void buildsTheStoredEventsHistogramOverSeveralBuckets() {
        upsert("e1", SecurityEvent.Status.INVESTIGATING, userId);
        upsert("e2", SecurityEvent.Status.INVESTIGATING, userId);
        // Both events now have a stored owner, so the owner filter keeps the alert e1 and the
        // plain event e2.
        final EventsHistogramResult result = as(USER, () -> histograms.histogram(request(filter(null, Set.of(userId)), "timestamp", 1, 10)));
        assertEquals(1, result.buckets().alerts().stream().mapToLong(EventsHistogramResult.Bucket::count).sum());
        assertEquals(1, result.buckets().events().stream().mapToLong(EventsHistogramResult.Bucket::count).sum());
    }

    @Test
    void runsNotificationsForEvents() {
        final ObjectId notification = new ObjectId();
        final ObjectId broken = new ObjectId();
        // The two notifications differ only in that the second sets investigation_priority 9,
        // which makes running it fail with a 500.
        collection("event_notifications").insertMany(List.of(
                new Document("_id", notification).append("title", "File it").append("config",
                        new Document("type", "create-investigation-notification-v1").append("create_new_investigation", true)),
                new Document("_id", broken).append("title", "Unknown").append("config", new Document("type", "create-investigation-notification-v1")
                        .append("create_new_investigation", true).append("investigation_priority", 9))));
        assertEquals("e1", as(USER, () -> notifications.executeForEvent("e1", notification.toHexString())).eventId());
        final Document investigation = collection("investigations").find().first();
        assertEquals("New Investigation (Auto Generated)", investigation.getString("name"));
        assertEquals(List.of("e1"), investigation.getList("events", String.class));
        // An unknown event or an unknown notification id both answer not found.
        assertThrows(NotFoundException.class, () -> as(USER, () -> notifications.executeForEvent("nope", notification.toHexString())));
        assertThrows(NotFoundException.class, () -> as(USER, () -> notifications.executeForEvent("e1", new ObjectId().toHexString())));
        assertThrows(InternalServerErrorException.class, () -> as(USER, () -> notifications.executeForEvent("e1", broken.toHexString())));
        // The bulk call does not throw for the unknown event; it reports FAILURE for that id and
        // OK for e2.
        final Map<String, SecurityEventNotificationResult> bulk = as(USER, () -> notifications.executeForEvents(
                new SecurityEventNotificationResource.BulkSecurityEventNotificationRequest(Set.of("e2", "nope"), notification.toHexString())));
        assertEquals(SecurityEventNotificationResult.Status.OK, bulk.get("e2").status());
        assertEquals(SecurityEventNotificationResult.Status.FAILURE, bulk.get("nope").status());
    }

    @Test
    void refusesEventListsAskingForSecurityEventFields() {
        final SecurityEventPermissionsValidator validator = new SecurityEventPermissionsValidator();
        final Search search = new Search("s", Set.of(new Query("q", Set.of(new EventList("a", "status:NEW"), new EventList("b", "source:x")))));
        // One violation for the two event lists: the query on status, a security event field, is
        // flagged while source is not.
        assertEquals(1, validator.validate(search, searchUser()).size());
        // A query on the user field passes.
        assertEquals(0, validator.validate(new Search("s", Set.of(new Query("q", Set.of(new EventList("c", "user:x"))))), searchUser()).size());
    }
}
