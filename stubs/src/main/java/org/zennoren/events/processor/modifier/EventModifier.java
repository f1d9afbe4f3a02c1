// Host stand-in: changes events before the host stores them.
package org.zennoren.events.processor.modifier;

public interface EventModifier {
}
