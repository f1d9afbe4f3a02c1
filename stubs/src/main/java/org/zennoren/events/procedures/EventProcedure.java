// Host stand-in: an event procedure, the steps to follow for an event.
package org.zennoren.events.procedures;

public interface EventProcedure {
    String id();
}
