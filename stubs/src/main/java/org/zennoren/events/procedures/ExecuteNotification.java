// Host stand-in: the event procedure step that runs a notification for the event; the host's procedures run it, not the plug-ins.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

public class ExecuteNotification implements Action {
    public interface Factory extends Action.Factory {
    }

    @Inject
    public ExecuteNotification() {
    }

    public record Config(@JsonProperty("notification_id") String notificationId) implements ActionConfig {
    }
}
