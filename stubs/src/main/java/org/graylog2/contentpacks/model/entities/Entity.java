// Host stand-in: an entity inside a content pack.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public interface Entity {
    ModelId id();

    ModelType type();
}
