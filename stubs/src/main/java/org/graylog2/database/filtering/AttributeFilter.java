// Host stand-in: a list page's filter on one attribute, as the query terms it stands for.
package org.graylog2.database.filtering;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record AttributeFilter(@JsonProperty("id") String id, @JsonProperty("value") String value) {
    public List<String> toQueryStrings() {
        return List.of(id + ":" + value);
    }
}
