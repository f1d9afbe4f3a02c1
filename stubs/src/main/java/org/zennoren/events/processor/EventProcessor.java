// Host stand-in: an event processor type of the host's events system, made by its factory from an event definition.
package org.zennoren.events.processor;

public interface EventProcessor {
    interface Factory<T extends EventProcessor> {
        T create(EventDefinitionDto eventDefinition);
    }
}
