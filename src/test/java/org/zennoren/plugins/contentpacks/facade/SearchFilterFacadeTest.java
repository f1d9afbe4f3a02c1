/*
 * Exercises the content-pack facade for search filters against the test server's database. A
 * filter created for one user is exported, its grants are resolved, and it is installed as a new
 * copy, loaded back and deleted; excerpts are titled separately. setUp empties the filter and
 * grant collections, so counts and excerpt sets start from an empty store. It then takes the
 * facade from the injector's map of facades keyed by model type.
 */
package org.zennoren.plugins.contentpacks.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.collection;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.users.UserImpl;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.QueryStringSearchFilter;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.views.search.permissions.SearchUser;

class SearchFilterFacadeTest {
    private SearchFilterService service;
    private SearchFilterFacade facade;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() {
        // Both collections are emptied before each test so that filters or grants left by other
        // tests do not change the excerpt set or the grant count.
        collection("search_filters").deleteMany(new Document());
        collection("grants").deleteMany(new Document());
        service = TestServer.injector().getInstance(SearchFilterService.class);
        // The facade is looked up through the injected ModelType-to-facade map, so this also
        // checks that it is registered under TYPE_V1.
        final Map<ModelType, EntityFacade> facades = TestServer.injector().getInstance(Key.get(new TypeLiteral<Map<ModelType, EntityFacade>>() {}));
        facade = (SearchFilterFacade) facades.get(SearchFilterFacade.TYPE_V1);
    }

    @Test
    void exportsAndInstallsAFilter() throws Exception {
        final SearchFilter original = service.create(new QueryStringSearchFilter(null, "errors", "desc", "level:3"),
                new SearchUser(new UserImpl("alice", "alice", "Alice", null, List.of(), DateTimeZone.UTC))).orElseThrow();
        final EntityDescriptor descriptor = EntityDescriptor.create(original.id(), SearchFilterFacade.TYPE_V1);
        final EntityDescriptorIds ids = EntityDescriptorIds.of(descriptor);

        final Entity exported = facade.exportEntity(descriptor, ids).orElseThrow();
        // The exported entity's id is the content-pack id that EntityDescriptorIds assigned to the
        // original, not its database id.
        assertEquals(ids.getOrThrow(original.id(), SearchFilterFacade.TYPE_V1), exported.id().id());
        // The exported filter payload carries no _id, so installing it creates a fresh record
        // instead of reusing the original's.
        assertFalse(((EntityV1) exported).data().get("search_filter").has("_id"));
        // Creating the filter as alice leaves exactly one grant for it.
        assertEquals(1, facade.resolveGrants(original).size());

        // Installation runs with empty parameter and native-entity maps, with "admin" as the
        // installing user.
        final NativeEntity<SearchFilter> installed = facade.createNativeEntity(exported, Map.of(), Map.of(), "admin");
        assertEquals(exported.id(), installed.descriptor().contentPackEntityId());
        final QueryStringSearchFilter copy = (QueryStringSearchFilter) service.get(installed.descriptor().id().id()).orElseThrow();
        assertEquals("level:3", copy.queryString());
        // The installed copy gets a database id distinct from the original's.
        assertTrue(!copy.id().equals(original.id()));

        assertEquals(copy, facade.loadNativeEntity(installed.descriptor()).orElseThrow().entity());
        facade.delete(copy);
        assertTrue(service.get(copy.id()).isEmpty());
        // An entity that is not an EntityV1 makes installation fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> facade.createNativeEntity(new Entity() {
            public ModelId id() {
                return ModelId.of("x");
            }

            public ModelType type() {
                return SearchFilterFacade.TYPE_V1;
            }
        }, Map.of(), Map.of(), "admin"));
    }

    @Test
    void titlesExcerptsByTitleElseQuery() {
        service.save(new QueryStringSearchFilter(null, "named", null, "a:1"));
        // A whitespace-only title counts as blank, so this excerpt falls back to its query string
        // "b:2".
        service.save(new QueryStringSearchFilter(null, " ", null, "b:2"));

        assertEquals(Set.of("named", "b:2"), facade.listEntityExcerpts().stream().map(EntityExcerpt::title).collect(java.util.stream.Collectors.toSet()));
    }
}
