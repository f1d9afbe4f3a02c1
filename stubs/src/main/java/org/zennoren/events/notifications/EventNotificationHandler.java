// Host stand-in: the part of the host's notification handling that event definitions hold: which notification to run.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class EventNotificationHandler {
    private EventNotificationHandler() {
    }

    public record Config(@JsonProperty("notification_id") String notificationId) {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String notificationId;

            public Builder notificationId(String notificationId) {
                this.notificationId = notificationId;
                return this;
            }

            public Config build() {
                return new Config(notificationId);
            }
        }
    }
}
