// Host stand-in: an installed entity with its descriptor.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record NativeEntity<T>(NativeEntityDescriptor descriptor, T entity) {
    public static <T> NativeEntity<T> create(ModelId entityId, String nativeId, ModelType type, String title, T entity) {
        return new NativeEntity<>(new NativeEntityDescriptor(entityId, ModelId.of(nativeId), type, title), entity);
    }

    /** Whether the entity was found on the system rather than installed is not kept by this host. */
    public static <T> NativeEntity<T> create(ModelId entityId, String nativeId, ModelType type, String title, boolean foundOnSystem, T entity) {
        return create(entityId, nativeId, type, title, entity);
    }

    public static <T> NativeEntity<T> create(NativeEntityDescriptor descriptor, T entity) {
        return new NativeEntity<>(descriptor, entity);
    }
}
