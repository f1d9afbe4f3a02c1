// Host stand-in: a stored definition of a scheduler job, with its type's configuration.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record JobDefinitionDto(@Id @ObjectId @Nullable String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("config") JobDefinitionConfig config) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private JobDefinitionConfig config;

        public Builder id(@Nullable String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder config(JobDefinitionConfig config) {
            this.config = config;
            return this;
        }

        public JobDefinitionDto build() {
            return new JobDefinitionDto(id, title, description, config);
        }
    }
}
