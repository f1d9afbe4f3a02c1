/*
 * Response form of a note, with the same four JSON fields and types as the stored Note. The
 * builder sets them one by one, and build passes them to the record unchanged.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * A note with its author's full name.
 */
public record NoteDetails(@JsonProperty("id") String id,
                          @JsonProperty("content") String content,
                          @JsonProperty("created_at") DateTime createdAt,
                          @JsonProperty("created_by") String createdBy) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields that are never set build as null, and nothing is checked.
     */
    public static class Builder {
        private String id;
        private String content;
        private DateTime createdAt;
        private String createdBy;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Takes whatever string the caller resolved for the author, because no lookup happens
         * here.
         */
        public Builder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public NoteDetails build() {
            return new NoteDetails(id, content, createdAt, createdBy);
        }
    }
}
