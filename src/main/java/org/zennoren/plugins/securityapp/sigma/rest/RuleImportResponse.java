/*
 * Reports the outcome of a rule upload or import as an immutable record with snake_case JSON
 * names, filled through the nested builder. Counts default to zero and errors to an empty
 * immutable list. build() passes the values through unchecked, so only the caller keeps the counts
 * consistent with the error list.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * How many rules an upload or import created, how many failed, and why.
 */
public record RuleImportResponse(@JsonProperty("success_count") int successCount,
                                 @JsonProperty("failure_count") int failureCount,
                                 @JsonProperty("errors") List<String> errors) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int successCount;
        private int failureCount;
        private List<String> errors = List.of();

        public Builder successCount(int successCount) {
            this.successCount = successCount;
            return this;
        }

        public Builder failureCount(int failureCount) {
            this.failureCount = failureCount;
            return this;
        }

        /**
         * Stores the list as given, so passing null leaves the record's errors null.
         */
        public Builder errors(List<String> errors) {
            this.errors = errors;
            return this;
        }

        public RuleImportResponse build() {
            return new RuleImportResponse(successCount, failureCount, errors);
        }
    }
}
