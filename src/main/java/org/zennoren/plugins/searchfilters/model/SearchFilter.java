package org.zennoren.plugins.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.zennoren.plugins.contentpacks.facade.SearchFilterEntity;

/**
 * A reusable search filter, stored with its kind under "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = QueryStringSearchFilter.class, name = QueryStringSearchFilter.TYPE)})
public interface SearchFilter {
    @Nullable
    String id();

    @Nullable
    String title();

    /** The filter as a content pack holds it: without its database id. */
    SearchFilterEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds);
}
