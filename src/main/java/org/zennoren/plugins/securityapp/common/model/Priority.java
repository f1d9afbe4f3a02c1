/*
 * A priority record stored through mongojack, whose id may be null. Its builder makes new
 * priorities and copies existing ones.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A user-defined priority: its text and its number, which assets hold.
 */
public record Priority(@Id @ObjectId @Nullable String id,
                       @JsonProperty("priority") int priority,
                       @JsonProperty("text") String text) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Copies all three fields, so that, for example, toBuilder().priority(2).build() keeps the
        // id and text and changes only the number.
        return builder().id(id).priority(priority).text(text);
    }

    public static class Builder {
        private String id;
        /**
         * A builder without priority set builds 0; id and text stay null.
         */
        private int priority;
        private String text;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Priority build() {
            return new Priority(id, priority, text);
        }
    }
}
