// Host stand-in: one message of a search result: its fields, the index it came from and the highlighted ranges.
package org.graylog2.rest.models.messages.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Map;

import javax.annotation.Nullable;

public record ResultMessageSummary(@JsonProperty("highlight_ranges") @Nullable Multimap<String, Range<Integer>> highlightRanges,
                                   @JsonProperty("message") Map<String, Object> message,
                                   @JsonProperty("index") String index) {
    public static ResultMessageSummary create(@Nullable Multimap<String, Range<Integer>> highlightRanges, Map<String, Object> message, String index) {
        return new ResultMessageSummary(highlightRanges, message, index);
    }
}
