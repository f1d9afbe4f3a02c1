// Host stand-in: how a search, event definition or rule names a search filter: a referenced stored filter, or an
// inline query string, stored as {type, id, title, queryString}.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.annotation.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = UsedSearchFilter.Referenced.class, name = UsedSearchFilter.REFERENCED),
        @JsonSubTypes.Type(value = UsedSearchFilter.InlineQueryString.class, name = UsedSearchFilter.INLINE_QUERY_STRING)})
public interface UsedSearchFilter {
    String REFERENCED = "referenced";
    String INLINE_QUERY_STRING = "inlineQueryString";

    String type();

    @Nullable
    String id();

    @Nullable
    String title();

    @Nullable
    String queryString();

    /** A stored search filter named by its id; title and query string are copies of the stored filter's. */
    record Referenced(@JsonProperty("id") String id,
                      @JsonProperty("title") @Nullable String title,
                      @JsonProperty("queryString") @Nullable String queryString) implements UsedSearchFilter {
        @Override
        public String type() {
            return REFERENCED;
        }
    }

    record InlineQueryString(@JsonProperty("id") @Nullable String id,
                             @JsonProperty("title") @Nullable String title,
                             @JsonProperty("queryString") String queryString) implements UsedSearchFilter {
        @Override
        public String type() {
            return INLINE_QUERY_STRING;
        }
    }
}
