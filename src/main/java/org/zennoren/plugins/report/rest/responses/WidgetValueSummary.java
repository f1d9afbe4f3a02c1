package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.joda.time.DateTime;

/**
 * What a widget's search gave: the results of the widget's search types, when it ran, the ids of
 * those search types, and the errors raised while it ran.
 */
public record WidgetValueSummary(@JsonProperty("result") Set<SearchType.Result> result,
                                 @JsonProperty("executed_at") DateTime executedAt,
                                 @JsonProperty("search_type_ids") Set<String> searchTypeIds,
                                 @JsonProperty("errors") Set<SearchError> errors) {
    public static WidgetValueSummary create(Set<SearchType.Result> result,
                                            DateTime executedAt,
                                            Set<String> searchTypeIds,
                                            Set<SearchError> errors) {
        return new WidgetValueSummary(result, executedAt, searchTypeIds, errors);
    }
}
