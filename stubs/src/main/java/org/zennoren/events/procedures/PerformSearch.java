// Host stand-in: the event procedure step that opens a search; the host's procedures run it, not the plug-ins.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

public class PerformSearch implements Action {
    public interface Factory extends Action.Factory {
    }

    @Inject
    public PerformSearch() {
    }

    public record Config(@JsonProperty("query") String query) implements ActionConfig {
    }
}
