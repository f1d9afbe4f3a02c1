package org.zennoren.plugins.contentpacks.facade;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.searchfilters.model.SearchFilter;

/**
 * A search filter as a content pack entity holds it.
 */
public record SearchFilterEntity(@JsonProperty("search_filter") SearchFilter searchFilter) {
}
