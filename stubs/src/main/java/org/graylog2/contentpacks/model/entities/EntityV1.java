// Host stand-in: a version 1 content pack entity, its data as JSON.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.constraints.Constraint;

public record EntityV1(ModelId id, ModelType type, JsonNode data, Set<Constraint> constraints) implements Entity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ModelId id;
        private ModelType type;
        private JsonNode data;
        private Set<Constraint> constraints = Set.of();

        public Builder id(ModelId id) {
            this.id = id;
            return this;
        }

        public Builder type(ModelType type) {
            this.type = type;
            return this;
        }

        public Builder data(JsonNode data) {
            this.data = data;
            return this;
        }

        public Builder constraints(Set<Constraint> constraints) {
            this.constraints = constraints;
            return this;
        }

        /**
         * Id, type and data are not checked here and may be null. The host's AutoValue builder
         * throws IllegalStateException when a required property is missing.
         */
        public EntityV1 build() {
            return new EntityV1(id, type, data, constraints);
        }
    }
}
