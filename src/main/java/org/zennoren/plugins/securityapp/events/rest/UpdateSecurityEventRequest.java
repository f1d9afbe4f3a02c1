/*
 * Carries the triage state to give a security event. Its builder starts from status NEW with no
 * owner and no notes, and lets notes build up over several calls before build().
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The triage state to give a security event.
 */
public record UpdateSecurityEventRequest(@JsonProperty("status") @Nullable SecurityEvent.Status status,
                                         @JsonProperty("owner") @Nullable String owner,
                                         @JsonProperty("notes") @Nullable String notes) implements SecurityEventRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Starts at NEW, so a builder that never calls status() builds a request with NEW rather
         * than a null status.
         */
        private SecurityEvent.Status status = SecurityEvent.Status.NEW;
        private String owner;
        private String notes;

        public Builder status(SecurityEvent.Status status) {
            this.status = status;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        /** Appends the notes, on a new line, to those already given. */
        public Builder addNotes(String notes) {
            // A null or empty earlier value is replaced outright, so the result never starts with
            // a newline. For example, notes("a") then addNotes("b") gives "a\nb", while
            // addNotes("b") alone gives "b".
            this.notes = this.notes == null || this.notes.isEmpty() ? notes : this.notes + "\n" + notes;
            return this;
        }

        /**
         * Each call builds a new record from the current fields, so later changes to the builder
         * don't touch requests already built.
         */
        public UpdateSecurityEventRequest build() {
            return new UpdateSecurityEventRequest(status, owner, notes);
        }
    }
}
