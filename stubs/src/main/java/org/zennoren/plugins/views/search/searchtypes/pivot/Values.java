// Host stand-in: a pivot's row grouping by the values of fields, keeping the most frequent ones up to its limit.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record Values(@JsonProperty("fields") List<String> fields, @JsonProperty("limit") int limit) {
    public static final int DEFAULT_LIMIT = 15;

    public Values {
        fields = fields == null ? List.of() : fields;
        limit = limit <= 0 ? DEFAULT_LIMIT : limit;
    }
}
