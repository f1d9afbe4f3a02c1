// Host stand-in: the definition that an event came from.
package org.zennoren.events.processor;

public record EventDefinitionDto(String id, String title) {
}
