// Host stand-in: how the content pack installer exports, installs, loads, deletes and lists one kind of entity.
package org.graylog2.contentpacks.facades;

import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.ImmutableGraph;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.EntityPermissions;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.indexer.searches.timeranges.InvalidRangeParametersException;
import org.zennoren.security.GrantDTO;

public interface EntityFacade<T> {
    Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds);

    NativeEntity<T> createNativeEntity(Entity entity, Map<String, ValueReference> parameters,
                                       Map<EntityDescriptor, Object> nativeEntities, String username)
            throws InvalidRangeParametersException;

    Optional<NativeEntity<T>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor);

    void delete(T nativeEntity);

    EntityExcerpt createExcerpt(T nativeEntity);

    Set<EntityExcerpt> listEntityExcerpts();

    default List<GrantDTO> resolveGrants(T nativeEntity) {
        return List.of();
    }

    default boolean usesScopedEntities() {
        return false;
    }

    /** The entities that exporting this one needs too. */
    default Graph<EntityDescriptor> resolveNativeEntity(EntityDescriptor entityDescriptor) {
        return ImmutableGraph.copyOf(GraphBuilder.directed().<EntityDescriptor>immutable().addNode(entityDescriptor).build());
    }

    /** The entities that installing this one needs first. */
    default Graph<Entity> resolveForInstallation(Entity entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Entity> entities) {
        return ImmutableGraph.copyOf(GraphBuilder.directed().<Entity>immutable().addNode(entity).build());
    }

    default Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        return Optional.empty();
    }
}
