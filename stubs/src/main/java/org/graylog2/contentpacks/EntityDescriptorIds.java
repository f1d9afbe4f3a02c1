// Host stand-in: the content pack ids given to the native entities of one export.
package org.graylog2.contentpacks;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;

public class EntityDescriptorIds {
    private final Map<EntityDescriptor, String> ids;

    private EntityDescriptorIds(Map<EntityDescriptor, String> ids) {
        this.ids = ids;
    }

    /** Gives each exported entity a new random content pack id. */
    public static EntityDescriptorIds of(EntityDescriptor... descriptors) {
        return new EntityDescriptorIds(java.util.Arrays.stream(descriptors)
                .collect(Collectors.toMap(Function.identity(), d -> UUID.randomUUID().toString())));
    }

    public Optional<String> get(EntityDescriptor descriptor) {
        return Optional.ofNullable(ids.get(descriptor));
    }

    public Optional<String> get(String nativeId, ModelType type) {
        return Optional.ofNullable(ids.get(EntityDescriptor.create(nativeId, type)));
    }

    public String getOrThrow(String nativeId, ModelType type) {
        return get(nativeId, type).orElseThrow(() -> new IllegalStateException("Couldn't find entity " + nativeId + " of type " + type));
    }
}
