package org.zennoren.plugins.securityapp.sigma.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.events.processor.EventProcessorParameters;

/**
 * The parameters of one run of a Sigma rule's event processor.
 */
public record SigmaEventProcessorParameters(@JsonProperty("type") String type) implements EventProcessorParameters {
}
