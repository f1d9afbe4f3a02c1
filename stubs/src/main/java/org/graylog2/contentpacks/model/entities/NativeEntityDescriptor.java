// Host stand-in: links a content pack entity to the installed (native) entity made from it.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record NativeEntityDescriptor(ModelId contentPackEntityId, ModelId id, ModelType type, String title) {
}
