// Host stand-in: one page of found events, with the number of all matching ones.
package org.zennoren.events.search;

import java.util.List;

import org.zennoren.events.event.EventDto;

public record EventsSearchResult(List<Event> events, long totalEvents) {
    public record Event(EventDto event, String indexName) {
    }
}
