package org.zennoren.plugins.searchfilters.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.collection;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.users.UserImpl;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.searchfilters.model.QueryStringSearchFilter;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.entities.EntityOwnershipService;

class SearchFilterServiceTest {
    private static final SearchUser USER = new SearchUser(new UserImpl("alice", "alice", "Alice", null, List.of(), DateTimeZone.UTC));
    private SearchFilterService service;

    @BeforeEach
    void setUp() {
        List.of("search_filters", "grants", "recent_activity", "searches", "views", "event_definitions", "sigma_rules")
                .forEach(name -> collection(name).deleteMany(new Document()));
        service = TestServer.injector().getInstance(SearchFilterService.class);
    }

    private static QueryStringSearchFilter filter(String title, String query) {
        return new QueryStringSearchFilter(null, title, null, query);
    }

    @Test
    void createsUpdatesAndDeletesWithOwnershipActivityAndHooks() {
        final SearchFilter created = service.create(filter("errors", "level:3"), USER).orElseThrow();
        assertEquals("level:3", ((QueryStringSearchFilter) service.get(created.id()).orElseThrow()).queryString());
        assertEquals(1, collection("grants").countDocuments(new Document("target", "grn::::search_filter:" + created.id())));

        final SearchFilter changed = new QueryStringSearchFilter(created.id(), "errors", "d", "level:2");
        assertTrue(service.update(created.id(), changed, USER).isPresent());
        assertTrue(service.update(created.id(), changed, USER).isPresent());
        assertTrue(service.update(new ObjectId().toHexString(), filter("x", "y"), USER).isEmpty());

        final List<String> hooked = new ArrayList<>();
        final SearchFilterService withHook = new SearchFilterService(TestServer.injector().getInstance(MongoCollections.class),
                TestServer.injector().getInstance(MongoConnection.class), TestServer.injector().getInstance(EntityOwnershipService.class),
                TestServer.injector().getInstance(SearchFiltersUsageRetriever.class),
                () -> Set.of((f, u) -> hooked.add(f.title() + " by " + u.username())),
                TestServer.injector().getInstance(RecentActivityService.class));
        assertFalse(withHook.delete(new ObjectId().toHexString(), USER));
        assertTrue(hooked.isEmpty());
        assertTrue(withHook.delete(created.id(), USER));
        assertEquals(List.of("errors by alice"), hooked);
        assertTrue(service.get(created.id()).isEmpty());
        assertEquals(0, collection("grants").countDocuments());
        assertEquals(List.of("create", "update", "update", "update", "delete"), collection("recent_activity").find()
                .map(d -> d.getString("activity_type")).into(new ArrayList<>()));

        final SearchFilterService refusing = new SearchFilterService(TestServer.injector().getInstance(MongoCollections.class),
                TestServer.injector().getInstance(MongoConnection.class), TestServer.injector().getInstance(EntityOwnershipService.class),
                TestServer.injector().getInstance(SearchFiltersUsageRetriever.class),
                () -> Set.of((f, u) -> {
                    throw new IllegalStateException("in use");
                }), TestServer.injector().getInstance(RecentActivityService.class));
        final SearchFilter kept = service.save(filter("kept", "a"));
        assertThrows(IllegalStateException.class, () -> refusing.delete(kept.id(), USER));
        assertTrue(service.get(kept.id()).isPresent());
    }

    @Test
    void findsPagesWithTheAccessCheck() {
        final SearchFilter alpha = service.save(filter("alpha", "source:web"));
        service.save(filter("beta", "source:db"));
        service.save(filter("gamma", "other"));

        final PaginatedList<SearchFilter> bySource = service.findPaginated("source", f -> true, 1, 10, "title", SortOrder.DESCENDING);
        assertEquals(List.of("beta", "alpha"), bySource.stream().map(SearchFilter::title).toList());
        assertEquals(3L, bySource.grandTotal().orElseThrow());

        final PaginatedList<SearchFilter> permitted = service.findPaginated("", f -> !f.title().equals("beta"), 2, 1, "title", SortOrder.ASCENDING);
        assertEquals(2, permitted.pagination().total());
        assertEquals(List.of("gamma"), permitted.stream().map(SearchFilter::title).toList());

        assertEquals(3, service.getAll(f -> true).size());
        assertEquals(Set.of("source:web"), service.retrieveQueryFilters(Set.of(alpha.id(), new ObjectId().toHexString())));
        assertEquals("saved", service.save(new QueryStringSearchFilter(alpha.id(), "saved", null, "x")).title());
        assertEquals("saved", service.get(alpha.id()).orElseThrow().title());
    }

    @Test
    void summarizesAndListsUsages() {
        final String id = service.save(filter("used", "q")).id();
        final Document reference = new Document("type", "referenced").append("id", id);
        final Document search = new Document("queries", List.of(new Document("filters", List.of(reference))));
        final Document dashboardSearch = new Document("queries", List.of(new Document("filters", List.of())
                .append("search_types", List.of(new Document("filters", List.of(reference))))));
        collection("searches").insertMany(List.of(search, dashboardSearch));
        collection("views").insertMany(List.of(
                new Document("type", "SEARCH").append("title", "My search").append("search_id", search.getObjectId("_id").toHexString()),
                new Document("type", "DASHBOARD").append("title", "Board").append("search_id", dashboardSearch.getObjectId("_id").toHexString()),
                new Document("type", "SEARCH").append("title", "Other").append("search_id", new ObjectId().toHexString())));
        collection("event_definitions").insertOne(new Document("title", "Alert").append("config", new Document("filters", List.of(reference))));
        collection("sigma_rules").insertMany(List.of(new Document("title", "Rule A").append("filters", List.of(reference)),
                new Document("title", "Rule B").append("filters", List.of(reference))));

        final var summary = service.retrieveUsageSummary(id);
        assertEquals(List.of(1L, 1L, 1L, 2L), List.of(summary.searches(), summary.dashboardWidgets(), summary.eventDefinitions(), summary.sigmaRules()));

        assertEquals("My search", service.retrieveUsageDetailsPaginated(id, 1, 10, "", SearchFilterUsageType.SEARCH, "title", "asc").elements().get(0).title());
        assertEquals("Board", service.retrieveUsageDetailsPaginated(id, 1, 10, "", SearchFilterUsageType.DASHBOARD_WIDGET, "title", "asc").elements().get(0).title());
        assertEquals(1, service.retrieveUsageDetailsPaginated(id, 1, 10, "", SearchFilterUsageType.EVENT_DEFINITION, "id", "asc").total());
        final var rules = service.retrieveUsageDetailsPaginated(id, 1, 1, "", SearchFilterUsageType.SIGMA_RULE, "title", "desc");
        assertEquals(2, rules.total());
        assertEquals("Rule B", rules.elements().get(0).title());
        assertEquals(1, service.retrieveUsageDetailsPaginated(id, 1, 10, "rule a", SearchFilterUsageType.SIGMA_RULE, "title", "asc").total());
        assertThrows(jakarta.ws.rs.BadRequestException.class,
                () -> service.retrieveUsageDetailsPaginated(id, 1, 10, "", null, "title", "asc"));
    }

    @Test
    void isBoundWithItsHookSet() {
        assertTrue(TestServer.injector().getInstance(Key.get(new TypeLiteral<Set<PreDeleteFilterHook>>() {})).isEmpty());
    }
}
