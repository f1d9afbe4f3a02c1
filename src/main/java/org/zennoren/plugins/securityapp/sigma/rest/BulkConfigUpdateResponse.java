/*
 * Reports the outcome of a bulk configuration update as an immutable record, serialized under
 * snake_case JSON names. The nested builder starts from zero counts and an empty immutable error
 * list, so a response built without setters reports nothing done. build() checks nothing, so the
 * counts need not match the number of errors.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * How many rules a bulk configuration update changed, how many failed, and why.
 */
public record BulkConfigUpdateResponse(@JsonProperty("success_count") int successCount,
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

        public BulkConfigUpdateResponse build() {
            return new BulkConfigUpdateResponse(successCount, failureCount, errors);
        }
    }
}
