// Host stand-in: a query string in the search cluster's query language (type "elasticsearch").
package org.zennoren.plugins.views.search.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ElasticsearchQueryString(@JsonProperty("query_string") String queryString) implements BackendQuery {
    public static final String NAME = "elasticsearch";

    @Override
    @JsonProperty("type")
    public String type() {
        return NAME;
    }
}
