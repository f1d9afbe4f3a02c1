package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessor;

/**
 * The event processor of a temporal-ordered Sigma correlation's event definition ("sigma-correlation-v1"). This
 * build searches no messages, so it makes no events.
 */
public class SigmaCorrelationEventProcessor implements EventProcessor {
    public interface Factory extends EventProcessor.Factory<SigmaCorrelationEventProcessor> {
        @Override
        SigmaCorrelationEventProcessor create(EventDefinitionDto eventDefinition);
    }

    private final EventDefinitionDto eventDefinition;

    @Inject
    public SigmaCorrelationEventProcessor(@Assisted EventDefinitionDto eventDefinition) {
        this.eventDefinition = eventDefinition;
    }
}
