// Host stand-in: what names a search job: its id, its search, the user it runs for and the node running it.
package org.zennoren.plugins.views.search.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SearchJobIdentifier(@JsonProperty("id") String id,
                                  @JsonProperty("search_id") String searchId,
                                  @JsonProperty("owner") String owner,
                                  @JsonProperty("executing_node") String executingNodeId) {
}
