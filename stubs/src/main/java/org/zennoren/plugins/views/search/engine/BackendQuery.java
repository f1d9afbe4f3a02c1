// Host stand-in: the query string of a query or search type, named by the backend that runs it.
package org.zennoren.plugins.views.search.engine;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes(@JsonSubTypes.Type(value = ElasticsearchQueryString.class, name = ElasticsearchQueryString.NAME))
public interface BackendQuery {
    String type();

    String queryString();
}
