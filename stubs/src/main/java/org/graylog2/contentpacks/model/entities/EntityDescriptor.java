// Host stand-in: names an entity to export or install.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record EntityDescriptor(ModelId id, ModelType type) {
    public static EntityDescriptor create(ModelId id, ModelType type) {
        return new EntityDescriptor(id, type);
    }

    public static EntityDescriptor create(String id, ModelType type) {
        return new EntityDescriptor(ModelId.of(id), type);
    }
}
