/*
 * Describes a view by id, title and view type for JSON output; it is built through the record
 * constructor or a builder whose setters each return the builder so calls chain.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.views.search.views.ViewDTO;

/**
 * A search or dashboard held as evidence.
 */
public record ViewDetails(@JsonProperty("id") String id,
                          @JsonProperty("title") String title,
                          @JsonProperty("type") ViewDTO.Type type) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private ViewDTO.Type type;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder type(ViewDTO.Type type) {
            this.type = type;
            return this;
        }

        /**
         * Fields never set stay null in the record, since build checks none of them.
         */
        public ViewDetails build() {
            return new ViewDetails(id, title, type);
        }
    }
}
