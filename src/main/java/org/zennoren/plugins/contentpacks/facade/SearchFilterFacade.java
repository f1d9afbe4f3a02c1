/*
 * Lets search filters take part in content-pack export and install. exportEntity turns a stored
 * filter into a versioned JSON entity, and createNativeEntity saves one back. The load, delete,
 * excerpt and grant methods let the content-pack machinery find, remove, list and attribute
 * filters. Every lookup and write goes through SearchFilterService, and Jackson's ObjectMapper
 * converts between filter objects and JSON trees in both directions. No state is held beyond the
 * three injected collaborators.
 */
package org.zennoren.plugins.contentpacks.facade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.QueryStringSearchFilter;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.security.GrantDTO;
import org.zennoren.security.entities.EntityOwnershipService;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.indexer.searches.timeranges.InvalidRangeParametersException;

public class SearchFilterFacade implements EntityFacade<SearchFilter> {
    /**
     * Same value as ModelTypes.SEARCH_FILTER_V1, which some methods below use directly; this alias
     * keeps the exported type and the excerpt type equal.
     */
    public static final ModelType TYPE_V1 = ModelTypes.SEARCH_FILTER_V1;

    private final ObjectMapper objectMapper;
    private final SearchFilterService searchFilterService;
    private final EntityOwnershipService entityOwnershipService;

    @Inject
    public SearchFilterFacade(final ObjectMapper objectMapper,
                        final SearchFilterService searchFilterService, EntityOwnershipService entityOwnershipService) {
        this.objectMapper = objectMapper;
        this.searchFilterService = searchFilterService;
        this.entityOwnershipService = entityOwnershipService;
    }

    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        final ModelId modelId = entityDescriptor.id();
        // An unknown id yields an empty Optional rather than an exception. The exported entity's
        // id is the one entityDescriptorIds maps for the filter's stored id, the same mapping that
        // toContentPackEntity receives for the data.
        return searchFilterService.get(modelId.id()).map(searchFilter -> {
            final JsonNode data = objectMapper.convertValue(searchFilter.toContentPackEntity(entityDescriptorIds), JsonNode.class);
            // Each exported filter also carries a version constraint built from 6.0.1.
            return EntityV1.builder()
                    .id(ModelId.of(entityDescriptorIds.getOrThrow(searchFilter.id(), ModelTypes.SEARCH_FILTER_V1)))
                    .type(TYPE_V1)
                    .data(data)
                    .constraints(ImmutableSet.of(GraylogVersionConstraint.of(Version.from(6, 0, 1))))
                    .build();
        });
    }

    @Override
    public NativeEntity<SearchFilter> createNativeEntity(Entity entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities, String username) throws InvalidRangeParametersException {
        // Only EntityV1 is accepted; any other Entity implementation fails with an
        // IllegalArgumentException naming its class.
        if (!(entity instanceof EntityV1)) {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
        final EntityV1 entityV1 = (EntityV1) entity;
        final SearchFilterEntity searchFilterEntity = objectMapper.convertValue(entityV1.data(), SearchFilterEntity.class);
        // The filter from the pack data is saved, and the object that save returns, not the input,
        // supplies the id and title used below.
        final SearchFilter savedSearchFilter = searchFilterService.save(searchFilterEntity.searchFilter());
        // A null title becomes an empty string in the NativeEntity.
        final String title = Optional.ofNullable(savedSearchFilter.title()).orElse("");
        return NativeEntity.create(entity.id(), savedSearchFilter.id(), TYPE_V1, title, savedSearchFilter);
    }

    @Override
    public Optional<NativeEntity<SearchFilter>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        final ModelId modelId = nativeEntityDescriptor.id();
        // Empty when no stored filter has the descriptor's id.
        return searchFilterService.get(modelId.id())
                .map(searchFilter -> NativeEntity.create(nativeEntityDescriptor, searchFilter));
    }

    @Override
    public void delete(SearchFilter nativeEntity) {
        searchFilterService.delete(nativeEntity.id());
    }

    @Override
    public EntityExcerpt createExcerpt(SearchFilter searchFilter) {
        EntityExcerpt.Builder builder = EntityExcerpt.builder()
                .id(ModelId.of(searchFilter.id()))
                .type(ModelTypes.SEARCH_FILTER_V1);

        final String title = searchFilter.title();
        // Blank titles count as missing. For example, a title of "   " falls through, and a
        // query-string filter with the query source:web gets that query as its title. Other filter
        // types then get no title at all.
        if (title != null && !title.isBlank()) {
            builder = builder.title(title);
        } else {
            if (searchFilter instanceof QueryStringSearchFilter queryFilter) {
                builder = builder.title(queryFilter.queryString());
            }
        }
        return builder.build();
    }

    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        // The always-true predicate selects every stored filter, and collecting into a Set merges
        // excerpts that are equal.
        return searchFilterService.getAll(sf -> true).stream()
                .map(this::createExcerpt)
                .collect(Collectors.toSet());
    }

    @Override
    public List<GrantDTO> resolveGrants(SearchFilter nativeEntity) {
        // Grants are looked up with this filter as the target under the SEARCH_FILTER type.
        return entityOwnershipService.getGrantsForTarget(GRNTypes.SEARCH_FILTER, nativeEntity.id());
    }
}
