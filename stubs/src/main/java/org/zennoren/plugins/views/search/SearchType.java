// Host stand-in: one part of a query's results (a message list, an event list, a pivot...).
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface SearchType {
    String id();
}
