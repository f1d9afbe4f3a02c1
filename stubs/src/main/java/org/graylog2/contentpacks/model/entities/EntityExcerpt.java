// Host stand-in: the short listing of an entity that can go into a content pack.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record EntityExcerpt(ModelId id, ModelType type, String title) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ModelId id;
        private ModelType type;
        private String title;

        public Builder id(ModelId id) {
            this.id = id;
            return this;
        }

        public Builder type(ModelType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Unset fields stay null here. The host's AutoValue builder throws IllegalStateException
         * for a missing required property.
         */
        public EntityExcerpt build() {
            return new EntityExcerpt(id, type, title);
        }
    }
}
