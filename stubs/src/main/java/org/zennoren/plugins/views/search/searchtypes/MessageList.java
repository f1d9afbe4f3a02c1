// Host stand-in: the search type listing messages (type "messages"): those of its time range matching its query,
// newest first, at most its limit.
package org.zennoren.plugins.views.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Optional;

import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

@JsonTypeName(MessageList.NAME)
public record MessageList(@JsonProperty("id") String id,
                          @JsonProperty("limit") int limit,
                          @JsonProperty("query") Optional<BackendQuery> query,
                          @JsonProperty("timerange") Optional<DerivedTimeRange> timerange) implements SearchType {
    public static final String NAME = "messages";
    public static final int DEFAULT_LIMIT = 150;

    public MessageList {
        limit = limit <= 0 ? DEFAULT_LIMIT : limit;
        query = query == null ? Optional.empty() : query;
        timerange = timerange == null ? Optional.empty() : timerange;
    }

    /** The messages found, newest first, and how many matched in all. */
    public record Result(@JsonProperty("id") String id,
                         @JsonProperty("messages") List<ResultMessageSummary> messages,
                         @JsonProperty("total_results") long totalResults) implements SearchType.Result {
        @Override
        public String type() {
            return NAME;
        }
    }
}
