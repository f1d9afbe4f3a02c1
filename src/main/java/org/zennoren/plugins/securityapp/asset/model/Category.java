/*
 * Holds one category text and its optional stored id, as read from and written to
 * asset_categories. The builder lets callers set the two parts in any order.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A category value that assets may carry.
 */
public record Category(@Id @ObjectId @Nullable String id, @JsonProperty("category") String category) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * An id left unset stays null, and DBCategoryService.save treats a null id as a new category
     * to insert.
     */
    public static class Builder {
        private String id;
        private String category;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Category build() {
            return new Category(id, category);
        }
    }
}
