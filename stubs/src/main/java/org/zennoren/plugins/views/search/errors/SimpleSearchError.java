// Host stand-in: a search error with only a description; a fatal one stops the search.
package org.zennoren.plugins.views.search.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SimpleSearchError(@JsonProperty("description") String description, @JsonProperty("fatal") boolean fatal) implements SearchError {
}
