// Host stand-in: the settings of one index set, a document of the "index_sets" collection.
package org.graylog2.indexer.indexset;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * @param indexTemplateType the key of the IndexTemplateProvider that makes the set's template; empty for none
 * @param isRegular         a set of the user's own (as against the host's special ones); empty on old records
 */
public record IndexSetConfig(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") @Nullable String description,
                             @JsonProperty("index_prefix") String indexPrefix,
                             @JsonProperty("index_template_name") String indexTemplateName,
                             @JsonProperty("index_template_type") Optional<String> indexTemplateType,
                             @JsonProperty("regular") Optional<Boolean> isRegular,
                             @JsonProperty("creation_date") ZonedDateTime creationDate) {
    public IndexSetConfig {
        indexTemplateType = indexTemplateType == null ? Optional.empty() : indexTemplateType;
        isRegular = isRegular == null ? Optional.empty() : isRegular;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.id = id;
        builder.title = title;
        builder.description = description;
        builder.indexPrefix = indexPrefix;
        builder.indexTemplateName = indexTemplateName;
        builder.indexTemplateType = indexTemplateType.orElse(null);
        builder.isRegular = isRegular.orElse(null);
        builder.creationDate = creationDate;
        return builder;
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String indexPrefix;
        private String indexTemplateName;
        private String indexTemplateType;
        private Boolean isRegular;
        private ZonedDateTime creationDate;

        public Builder id(String id) {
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

        public Builder indexPrefix(String indexPrefix) {
            this.indexPrefix = indexPrefix;
            return this;
        }

        public Builder indexTemplateName(String indexTemplateName) {
            this.indexTemplateName = indexTemplateName;
            return this;
        }

        public Builder indexTemplateType(String indexTemplateType) {
            this.indexTemplateType = indexTemplateType;
            return this;
        }

        public Builder isRegular(Boolean isRegular) {
            this.isRegular = isRegular;
            return this;
        }

        public Builder creationDate(ZonedDateTime creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        /**
         * Nothing is checked as required here: a missing title, prefix, template name or creation
         * date stays null. The host's config builder throws for missing required properties.
         */
        public IndexSetConfig build() {
            return new IndexSetConfig(id, title, description, indexPrefix, indexTemplateName,
                    Optional.ofNullable(indexTemplateType), Optional.ofNullable(isRegular), creationDate);
        }
    }
}
