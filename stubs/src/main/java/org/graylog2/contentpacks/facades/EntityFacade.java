// Host stand-in: how the content pack installer exports, installs, loads, deletes and lists one kind of entity.
package org.graylog2.contentpacks.facades;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.contentpacks.EntityDescriptorIds;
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

    List<GrantDTO> resolveGrants(T nativeEntity);
}
