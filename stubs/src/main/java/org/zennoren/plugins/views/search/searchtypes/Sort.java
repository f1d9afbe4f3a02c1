// Host stand-in: one sort key of a search or an export: a field and a direction.
package org.zennoren.plugins.views.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Sort(@JsonProperty("field") String field, @JsonProperty("order") Order order) {
    public enum Order {
        ASC, DESC
    }
}
