/*
 * Carries a security events search request. Its compact constructor fills in a default for each
 * part the client left out except the time range: an empty query, the first page of ten, newest
 * first by "timestamp", UTC and an empty filter.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTimeZone;

/**
 * A search for security events: query, time range, page, sort, time zone and filter.
 */
public record SecurityEventsSearchRequest(@JsonProperty("query") String query,
                                          @JsonProperty("timerange") TimeRange timerange,
                                          @JsonProperty("page") int page,
                                          @JsonProperty("per_page") int perPage,
                                          @JsonProperty("sort_by") String sortBy,
                                          @JsonProperty("sort_direction") SortOrder sortDirection,
                                          @JsonProperty("timezone") DateTimeZone timezone,
                                          @JsonProperty("filter") SecurityEventsFilter filter) {
    public SecurityEventsSearchRequest {
        query = query == null ? "" : query;
        // page and perPage are primitives, so an omitted property arrives as 0 and counts as
        // unset. Page 0 becomes 1 and perPage 0 becomes 10. Any other value, negative ones
        // included, passes through unchanged.
        page = page == 0 ? 1 : page;
        perPage = perPage == 0 ? 10 : perPage;
        sortBy = sortBy == null ? "timestamp" : sortBy;
        sortDirection = sortDirection == null ? SortOrder.DESCENDING : sortDirection;
        timezone = timezone == null ? DateTimeZone.UTC : timezone;
        // An absent filter becomes SecurityEventsFilter.empty(), whose sets are all empty, so the
        // search is not narrowed.
        filter = filter == null ? SecurityEventsFilter.empty() : filter;
    }
}
