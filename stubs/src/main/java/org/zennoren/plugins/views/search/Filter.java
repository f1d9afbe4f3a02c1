// Host stand-in: a filter a search type or query narrows its messages by (kept as given; the stand-in runs no filters).
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface Filter {
}
