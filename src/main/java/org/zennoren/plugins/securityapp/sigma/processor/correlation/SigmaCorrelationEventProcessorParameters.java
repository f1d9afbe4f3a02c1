package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.events.processor.EventProcessorParameters;

/**
 * The parameters of one run of a Sigma correlation's event processor.
 */
public record SigmaCorrelationEventProcessorParameters(@JsonProperty("type") String type) implements EventProcessorParameters {
}
