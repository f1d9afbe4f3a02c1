/*
 * Holds the error messages from one change, serialized under "errors", and offers a builder that
 * collects the list before making the record.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The problems a change met; empty when it went through.
 */
public record UpdateInvestigationResponse(@JsonProperty("errors") List<String> errors) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Stays null until errors(...) is called, so build() alone gives a response whose errors
         * are null.
         */
        private List<String> errors;

        public Builder errors(List<String> errors) {
            this.errors = errors;
            return this;
        }

        public UpdateInvestigationResponse build() {
            return new UpdateInvestigationResponse(errors);
        }
    }
}
