/*
 * Stores a reusable search filter defined by a query string and turns itself into a content pack
 * entity. The id maps to the MongoDB document id, held as a string. The type name registered on
 * SearchFilter makes JSON of this kind carry type query_string.
 */
package org.zennoren.plugins.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.contentpacks.facade.SearchFilterEntity;

/**
 * A search filter that narrows searches by a query string.
 */
public record QueryStringSearchFilter(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                      @JsonProperty("title") @Nullable String title,
                                      @JsonProperty("description") @Nullable String description,
                                      @JsonProperty("queryString") String queryString) implements SearchFilter {
    /**
     * SearchFilter's JsonSubTypes registers this record under this name, so stored and exported
     * JSON depends on it staying the same.
     */
    public static final String TYPE = "query_string";

    @Override
    public SearchFilterEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        // Builds a copy with a null id and keeps title, description and query string unchanged.
        return new SearchFilterEntity(new QueryStringSearchFilter(null, title, description, queryString));
    }
}
