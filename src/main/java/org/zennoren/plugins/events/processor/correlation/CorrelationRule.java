/*
 * Holds one correlation step as an immutable JSON record. It can be made directly or through the
 * mutable Builder, whose build() passes its three values straight to the constructor.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One step of a correlation: how many events of the event definition it names must occur.
 */
public record CorrelationRule(@JsonProperty("id") String id,
                              @JsonProperty("event_creator_equals") String eventCreatorEquals,
                              @JsonProperty("occurrence") int occurrence) {
    /**
     * Each call gives a fresh builder, so separate builds never share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String eventCreatorEquals;
        /**
         * Stays 0 when occurrence is never set, and id and eventCreatorEquals stay null, because
         * build() passes the values on without any checks.
         */
        private int occurrence;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder eventCreatorEquals(String eventCreatorEquals) {
            this.eventCreatorEquals = eventCreatorEquals;
            return this;
        }

        public Builder occurrence(int occurrence) {
            this.occurrence = occurrence;
            return this;
        }

        public CorrelationRule build() {
            return new CorrelationRule(id, eventCreatorEquals, occurrence);
        }
    }
}
