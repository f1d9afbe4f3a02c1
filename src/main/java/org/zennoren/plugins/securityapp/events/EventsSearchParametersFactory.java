package org.zennoren.plugins.securityapp.events;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;

/**
 * Events search parameters for given event ids, and parameters that leave some ids out.
 */
public final class EventsSearchParametersFactory {
    private EventsSearchParametersFactory() {
    }

    public static EventsSearchParameters createForEvent(String eventId) {
        return createForEvents(Set.of(eventId));
    }

    /** The events with these ids over all time; no id asks for no event. */
    public static EventsSearchParameters createForEvents(Collection<String> eventIds) {
        return EventsSearchParameters.builder()
                .page(1)
                .perPage(Math.max(1, eventIds.size()))
                .timerange(RelativeRange.allTime())
                .query(eventIds.isEmpty() ? "NOT *:*" : "id:(" + quoted(eventIds) + ")")
                .filter(EventsSearchFilter.empty())
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
    }

    /** The same parameters, less the events with these ids; null or none leaves them as they are. */
    public static EventsSearchParameters createForPaginationExcludingIds(EventsSearchParameters parameters, Set<String> excludedIds) {
        if (excludedIds == null || excludedIds.isEmpty()) {
            return parameters;
        }
        final String exclusion = "NOT id:(" + quoted(excludedIds) + ")";
        final String query = parameters.query() == null || parameters.query().isBlank() ? exclusion : "(" + parameters.query() + ") AND " + exclusion;
        return parameters.toBuilder().query(query).build();
    }

    private static String quoted(Collection<String> ids) {
        return ids.stream().map(id -> "\"" + id.replace("\"", "\\\"") + "\"").collect(Collectors.joining(" OR "));
    }
}
