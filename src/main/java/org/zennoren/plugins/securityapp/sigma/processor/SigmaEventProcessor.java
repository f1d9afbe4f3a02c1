package org.zennoren.plugins.securityapp.sigma.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessor;

/**
 * The event processor of a Sigma rule's event definition ("sigma-v1"). This build searches no messages, so it
 * makes no events.
 */
public class SigmaEventProcessor implements EventProcessor {
    public interface Factory extends EventProcessor.Factory<SigmaEventProcessor> {
        @Override
        SigmaEventProcessor create(EventDefinitionDto eventDefinition);
    }

    private final EventDefinitionDto eventDefinition;

    @Inject
    public SigmaEventProcessor(@Assisted EventDefinitionDto eventDefinition) {
        this.eventDefinition = eventDefinition;
    }
}
