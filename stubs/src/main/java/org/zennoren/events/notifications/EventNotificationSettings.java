// Host stand-in: how an event definition's notifications are sent: the grace period and the number of backlog events.
package org.zennoren.events.notifications;

public record EventNotificationSettings(long gracePeriodMs, long backlogSize) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long gracePeriodMs;
        private long backlogSize;

        public Builder gracePeriodMs(long gracePeriodMs) {
            this.gracePeriodMs = gracePeriodMs;
            return this;
        }

        public Builder backlogSize(long backlogSize) {
            this.backlogSize = backlogSize;
            return this;
        }

        public EventNotificationSettings build() {
            return new EventNotificationSettings(gracePeriodMs, backlogSize);
        }
    }
}
