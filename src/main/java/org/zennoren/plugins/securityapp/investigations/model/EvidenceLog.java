/*
 * Identifies a log message held as evidence by its id and index, with an optional timestamp, and
 * offers a builder for it. Record equality covers all three components, so in a set the same id
 * and index with different timestamps count as two entries.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * A log message held as evidence: its id and the index that holds it.
 */
public record EvidenceLog(@JsonProperty("id") String id,
                          @JsonProperty("index") String index,
                          @JsonProperty("timestamp") @Nullable DateTime timestamp) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String index;
        private DateTime timestamp;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder index(String index) {
            this.index = index;
            return this;
        }

        public Builder timestamp(DateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Any field that was never set reaches the record as null.
         */
        public EvidenceLog build() {
            return new EvidenceLog(id, index, timestamp);
        }
    }
}
