/*
 * Carries, for each file of a zip archive, the problems found in its rule source and whether it is
 * a temporal correlation, serialized with snake_case property names. Both records have fluent
 * builders whose setters return the builder, so calls chain and end in build(). Any value a caller
 * never sets keeps the builder's default.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The validation result of each rule file in a zip archive.
 */
public record SigmaRuleZipValidationResponse(@JsonProperty("results") List<FileValidation> results) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Starts empty, so build() without a call to results() gives an empty list rather than
         * null.
         */
        private List<FileValidation> results = List.of();

        public Builder results(List<FileValidation> results) {
            this.results = results;
            return this;
        }

        public SigmaRuleZipValidationResponse build() {
            return new SigmaRuleZipValidationResponse(results);
        }
    }

    /**
     * One file's problems, and whether it is a temporal correlation.
     */
    public record FileValidation(@JsonProperty("file_name") String fileName,
                                 @JsonProperty("errors") List<String> errors,
                                 @JsonProperty("is_temporal") boolean isTemporal) {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String fileName;
            /**
             * Defaults to an empty list. fileName has no default and stays null when never set,
             * and isTemporal stays false.
             */
            private List<String> errors = List.of();
            private boolean isTemporal;

            public Builder fileName(String fileName) {
                this.fileName = fileName;
                return this;
            }

            public Builder errors(List<String> errors) {
                this.errors = errors;
                return this;
            }

            public Builder isTemporal(boolean isTemporal) {
                this.isTemporal = isTemporal;
                return this;
            }

            public FileValidation build() {
                return new FileValidation(fileName, errors, isTemporal);
            }
        }
    }
}
