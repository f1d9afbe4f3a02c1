// Host stand-in: searches the events indices of the search cluster stand-in for the events a subject may read
// ("eventdefinitions:read:<definition id>"), matching the query in the time range, sorted and paged.
package org.zennoren.events.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.graylog2.standin.SearchCluster;
import org.zennoren.events.event.EventDto;

public class EventsSearchService {
    private final SearchCluster searchCluster;
    private final ObjectMapper objectMapper;

    @Inject
    public EventsSearchService(SearchCluster searchCluster, ObjectMapper objectMapper) {
        this.searchCluster = searchCluster;
        this.objectMapper = objectMapper;
    }

    public EventsSearchResult search(EventsSearchParameters parameters, Subject subject) {
        final var range = Filters.and(Filters.gte("timestamp", parameters.timerange().getFrom().toDate()),
                Filters.lte("timestamp", parameters.timerange().getTo().toDate()));
        final Comparator<Map.Entry<String, Document>> order = Comparator.comparing(
                found -> (Comparable) found.getValue().get(parameters.sortBy()), Comparator.nullsFirst(Comparator.naturalOrder()));
        final List<Map.Entry<String, Document>> matching = searchCluster.find(SearchCluster.EVENT_INDEX_PREFIX, range).stream()
                .filter(found -> subject.isPermitted("eventdefinitions:read:" + found.getValue().get("event_definition_id")))
                .filter(found -> searchCluster.matches(found.getValue(), parameters.query()))
                .sorted(parameters.sortDirection() == EventsSearchParameters.SortDirection.DESC ? order.reversed() : order)
                .toList();
        return new EventsSearchResult(matching.stream()
                .skip((long) parameters.perPage() * Math.max(0, parameters.page() - 1))
                .limit(parameters.perPage())
                .map(found -> new EventsSearchResult.Event(toDto(found.getValue()), found.getKey()))
                .toList(), matching.size());
    }

    private EventDto toDto(Document document) {
        final Map<String, Object> fields = new LinkedHashMap<>(document);
        fields.put("id", fields.remove("_id"));
        return objectMapper.convertValue(fields, EventDto.class);
    }
}
