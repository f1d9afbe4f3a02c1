/*
 * Holds one page of messages from a data lake rows search, the total count over all pages and the
 * time range that was searched. Instances are built through the Builder or made by
 * withLimitedResults, which slices the message list and keeps the other fields as they are.
 */
package org.zennoren.plugins.datawarehouse.common.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import org.zennoren.plugins.views.search.SearchType;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

/**
 * The result of a data lake rows search type: its messages, how many there are, and the time range
 * searched.
 */
@JsonTypeName(DataLakeSearchResult.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataLakeSearchResult(@JsonProperty("id") String id,
                                   @JsonProperty("effective_timerange") AbsoluteRange effectiveTimerange,
                                   @JsonProperty("total_results") long totalResults,
                                   @JsonProperty("messages") List<ResultMessageSummary> messages) implements SearchType.Result {
    /** The type name Jackson gives this class when it is registered without one. */
    public static final String NAME = "DataLakeSearchResult";

    /**
     * Written to JSON as "type", always NAME.
     */
    @JsonProperty("type")
    @Override
    public String type() {
        return NAME;
    }

    /**
     * This result with its messages cut to the given page (1-based); the total stays that of all
     * messages.
     */
    @Override
    public SearchType.Result withLimitedResults(final int page, final int perPage) {
        // Pages below 1 count as page 1, and both bounds are capped at the list size. Example with
        // 25 messages and perPage 10: page 2 gives from 10 and to 20; page 4 gives from 25 and to
        // 25, an empty page.
        final int from = Math.min(Math.max(page - 1, 0) * perPage, messages.size());
        final int to = Math.min(from + perPage, messages.size());
        // subList gives a view of the original message list, not a copy.
        return new DataLakeSearchResult(id, effectiveTimerange, totalResults, messages.subList(from, to));
    }

    /**
     * Fields not set stay at their defaults: id and time range null, total 0 and an empty message
     * list. Nothing checks the total against the number of messages.
     */
    public static class Builder {
        private String id;
        private AbsoluteRange effectiveTimerange;
        private long totalResults;
        private List<ResultMessageSummary> messages = List.of();

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder effectiveTimerange(final AbsoluteRange effectiveTimerange) {
            this.effectiveTimerange = effectiveTimerange;
            return this;
        }

        public Builder totalResults(final long totalResults) {
            this.totalResults = totalResults;
            return this;
        }

        public Builder messages(final List<ResultMessageSummary> messages) {
            this.messages = messages;
            return this;
        }

        public DataLakeSearchResult build() {
            return new DataLakeSearchResult(id, effectiveTimerange, totalResults, messages);
        }
    }
}
