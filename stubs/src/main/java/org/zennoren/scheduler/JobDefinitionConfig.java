// Host stand-in: the configuration of a scheduler job definition, typed by the job type's registered name.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface JobDefinitionConfig {
    @JsonProperty("type")
    String type();

    /** The builder side of a config built through a builder. */
    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
