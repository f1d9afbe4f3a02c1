// Host stand-in: a step of an event procedure, made by the factory registered under its type's name.
package org.zennoren.events.procedures;

public interface Action {
    interface Factory {
        Action create();
    }
}
