package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An event definition whose events a correlation reads: its title, its processor type and its id.
 */
public record CorrelationSource(@JsonProperty("title") String title,
                                @JsonProperty("type") String type,
                                @JsonProperty("event_definition_id") String eventDefinitionId) {
    public static CorrelationSource create(String title, String type, String eventDefinitionId) {
        return new CorrelationSource(title, type, eventDefinitionId);
    }
}
