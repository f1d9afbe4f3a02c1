// Host stand-in: the configuration of an event definition, typed by its event processor's name (host types listed).
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes(@JsonSubTypes.Type(value = AggregationEventProcessorConfig.class, name = AggregationEventProcessorConfig.TYPE_NAME))
public interface EventProcessorConfig {
    String type();
}
