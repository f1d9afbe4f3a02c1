// Host stand-in: the configuration of an event procedure step, typed by its registered name.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface ActionConfig {
}
