// Host stand-in: the id of an entity inside a content pack.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public record ModelId(@JsonValue String id) {
    @JsonCreator
    public static ModelId of(String id) {
        return new ModelId(id);
    }
}
