// Host stand-in: the settings of a lookup cache, a Jackson subtype named by its "type".
package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface LookupCacheConfiguration {
    @JsonProperty("type")
    String type();
}
