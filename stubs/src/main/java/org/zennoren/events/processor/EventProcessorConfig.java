// Host stand-in: the configuration of an event definition, typed by its event processor's registered name.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventProcessorConfig {
    String type();
}
