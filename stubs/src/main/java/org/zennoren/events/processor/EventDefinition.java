// Host stand-in: an event definition as a scheduled thing: ENABLED while scheduled, else DISABLED.
package org.zennoren.events.processor;

import javax.annotation.Nullable;

public interface EventDefinition {
    @Nullable
    State state();

    enum State {
        ENABLED, DISABLED
    }
}
