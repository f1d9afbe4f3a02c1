// Host stand-in: a version 1 content pack as read from its JSON: one revision of a pack and its entities.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityV1;

public record ContentPackV1(@JsonProperty("id") ModelId id,
                            @JsonProperty("rev") int revision,
                            @JsonProperty("name") String name,
                            @JsonProperty("summary") String summary,
                            @JsonProperty("description") String description,
                            @JsonProperty("vendor") String vendor,
                            @JsonProperty("url") String url,
                            @JsonProperty("entities") @JsonDeserialize(contentAs = EntityV1.class) Set<Entity> entities) {
    public ContentPackV1 {
        entities = entities == null ? Set.of() : entities;
    }
}
