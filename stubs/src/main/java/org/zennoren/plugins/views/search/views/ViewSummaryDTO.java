// Host stand-in: the summary of a saved view (a search or a dashboard), kept in the "views" collection.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record ViewSummaryDTO(@Id @ObjectId String id,
                             @JsonProperty("type") ViewDTO.Type type,
                             @JsonProperty("title") String title,
                             @JsonProperty("owner") String owner) {
}
