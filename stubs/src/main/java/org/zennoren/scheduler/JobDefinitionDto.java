// Host stand-in: a stored definition of a scheduler job, with its type's configuration.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record JobDefinitionDto(@Id @ObjectId @Nullable String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("config") JobDefinitionConfig config) {
}
