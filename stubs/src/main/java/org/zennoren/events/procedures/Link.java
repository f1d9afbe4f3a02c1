// Host stand-in: the event procedure step that opens a link; the host's procedures run it, not the plug-ins.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

public class Link implements Action {
    public interface Factory extends Action.Factory {
    }

    @Inject
    public Link() {
    }

    public record Config(@JsonProperty("link") String link) implements ActionConfig {
    }
}
