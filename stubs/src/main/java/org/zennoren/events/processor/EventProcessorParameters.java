// Host stand-in: the parameters of one event processor run, typed by the processor's registered name.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventProcessorParameters {
    String type();
}
