// Host stand-in: the event procedure step that opens a dashboard; the host's procedures run it, not the plug-ins.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

public class GoToDashboard implements Action {
    public interface Factory extends Action.Factory {
    }

    @Inject
    public GoToDashboard() {
    }

    public record Config(@JsonProperty("dashboard_id") String dashboardId) implements ActionConfig {
    }
}
