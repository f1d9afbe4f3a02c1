/*
 * Requires read permission on both event streams, then searches every event from the given time to
 * now in one page. It returns the set of their event definition ids. Nothing is searched when a
 * permission is missing.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.shared.rest.exceptions.MissingStreamPermissionException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * The definitions of the indexed events since a time, for a user who may read the events streams.
 */
public class EventDefinitionAggregator {
    /**
     * The streams whose "streams:read:<id>" permission aggregate demands.
     */
    static final List<String> EVENT_STREAMS = List.of("000000000000000000000002", "000000000000000000000003");

    private final EventsSearchService eventsSearchService;

    @Inject
    public EventDefinitionAggregator(EventsSearchService eventsSearchService) {
        this.eventsSearchService = eventsSearchService;
    }

    public Set<String> aggregate(SearchUser searchUser, DateTime since) {
        // Collects each stream the user lacks, not just the first.
        final List<String> missing = EVENT_STREAMS.stream().filter(stream -> !searchUser.isPermitted("streams:read:" + stream)).toList();
        if (!missing.isEmpty()) {
            // The exception carries the full list of missing streams.
            throw new MissingStreamPermissionException("Not allowed to read the events streams " + missing, missing);
        }
        // A single page of Integer.MAX_VALUE results, with an empty query and filter, returns all
        // matches in one call. The range runs from since to the current UTC time.
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .page(1).perPage(Integer.MAX_VALUE).timerange(AbsoluteRange.create(since, DateTime.now(DateTimeZone.UTC))).query("").filter(EventsSearchFilter.empty()).build();
        // The search runs as the Shiro subject bound to the current thread. The Set merges
        // repeats, so three events from two definitions yield two ids.
        return eventsSearchService.search(parameters, SecurityUtils.getSubject()).events().stream()
                .map(EventsSearchResult.Event::event)
                .map(event -> event.eventDefinitionId())
                .collect(Collectors.toSet());
    }
}
